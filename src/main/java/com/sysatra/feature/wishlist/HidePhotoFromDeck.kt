/*
 * Hides a photo by persisting a Hide deck effect, and the returned id set decides the rest. A
 * non-empty set drops those ids from the shown lists and closes the source's deck, while an empty
 * set shows the failure text.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect

/**
 * 在场景页头上藏掉 [photoId].
 *
 * 写入没有结果或抛错时只给一句 [hideFailed] 反馈;成功则把受影响的照片移出,并通知 [source] 收起.
 */
private suspend fun hidePhotoFromDeck(
    hideFailed: String,
    source: WishlistPhotoDeckSource?,
    links: WishlistPhotoLinks,
    photoId: Long,
    failure: MutableState<String?>,
    onDismissGridOverlay: () -> Unit,
    assetIds: MutableState<List<String>>,
    photos: MutableState<List<TimelinePhoto>>
) {
    // Exceptions become an empty set, so they share the no-result failure path.
    val applied = runCatching {
        val sourceId = photoId.toString()
        links.persist(
            "",
            "",
            WishlistPhotoDeckEffect.Hide(sourceId)
        )
    }.getOrDefault(emptySet())
    if (applied.isEmpty()) {
        showFailure(failure, hideFailed)
    } else {
        // Removes every id that persist reported, not just photoId.
        dropPhotos(onDismissGridOverlay, assetIds, photos, applied)
        // 通知来源收起
        source?.deckClosed()
    }
}
