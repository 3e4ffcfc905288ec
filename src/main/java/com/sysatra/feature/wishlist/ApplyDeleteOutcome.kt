/*
 * Settles a library delete outcome into the wishlist links. Failed or Unsupported only shows the
 * failure text. Finished computes the orphaned ids, from the deck source when one is present and
 * otherwise from the links. It then unbinds those ids everywhere, drops them from the shown photos
 * and tells the source the deck closed.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

import com.sysatra.feature.timeline.TimelinePhoto

/**
 * 把系统删除的结果结算进愿望索引.
 *
 * 删除失败或不受支持时给一句 [deleteFailed] 反馈;删除完成时,有 [source] 由它结算确认与未确认的照片,
 * 否则由 [links] 清除已确认的、复核未确认的.结算出的照片在各处解绑并移出,之后通知 [source] 收起.
 */
private suspend fun applyDeleteOutcome(
    outcome: WishlistLibraryDeleteOutcome,
    deleteFailed: String,
    source: WishlistPhotoDeckSource?,
    links: WishlistPhotoLinks,
    failure: MutableState<String?>,
    onDismissGridOverlay: () -> Unit,
    assetIds: MutableState<List<String>>,
    photos: MutableState<List<TimelinePhoto>>
) {
    when (outcome) {
        WishlistLibraryDeleteOutcome.Failed,
        WishlistLibraryDeleteOutcome.Unsupported -> showFailure(failure, deleteFailed)
        is WishlistLibraryDeleteOutcome.Finished -> {
            // 无来源时合并清除已确认部分与复核未确认部分的结果
            val orphaned =
                source?.let { it.deckPhotosDeleted(outcome.confirmed, true) + it.deckPhotosDeleted(outcome.unconfirmed, false) }
                    ?: run {
                        links.purgeDeleted(outcome.confirmed)
                        // Confirmed ids count as orphaned outright; only the unconfirmed ones are
                        // filtered through reconcileDeleted.
                        outcome.confirmed + links.reconcileDeleted(outcome.unconfirmed)
                    }
            // A finished delete that orphans nothing is still reported with the failure text.
            if (orphaned.isEmpty()) {
                showFailure(failure, deleteFailed)
            } else {
                links.unbindWherever(orphaned)
                // dropPhotos takes string ids, so 42L is passed as "42".
                dropPhotos(onDismissGridOverlay, assetIds, photos, orphaned.mapTo(HashSet()) { it.toString() })
                source?.deckClosed()
            }
        }
    }
}
