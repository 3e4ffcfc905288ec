package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.wishlist.domain.WishlistBoundPhotoSequence
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect

/**
 * Unbinds [photo] from the place [poi]. On success the photo is dropped from the browser
 * and the deck source is told it closed; on failure [linkFailed] is shown.
 */
internal suspend fun saveBoundPhotoLinks(
    linkFailed: String,
    photo: TimelinePhoto,
    source: WishlistPhotoDeckSource?,
    links: WishlistPhotoLinks,
    poi: String,
    sequence: WishlistBoundPhotoSequence,
    failure: MutableState<String?>,
    onCleared: () -> Unit,
    refreshKeys: MutableState<List<String>>,
    photos: MutableState<List<TimelinePhoto>>,
) {
    // Any throw from the name lookup or persist lands in onFailure, so the photo stays in the
    // browser and the deck source is not told.
    val currentId = photo.id.toString()
    runCatching {
        val place = sequence.placeName(currentId).orEmpty()
        val plan = WishlistPhotoDeckEffect.Unbind(currentId)
        links.persist(poi, place, plan)
    }.onFailure {
        failure.value = linkFailed
    }.onSuccess {
        // Runs only after persist returned, so the browser never drops a photo whose unbind was
        // not saved.
        dropPhotos(onCleared, refreshKeys, photos, setOf(currentId))
        source?.deckClosed()
    }
}
