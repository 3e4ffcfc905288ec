/*
 * Detects whether the current user's own review or photo on any wishlist place still awaits
 * moderation, and decides whether a background watcher must be restarted. It also polls a fresh
 * wishlist copy and merges only the user's moderation statuses into the local copy. Polling ends
 * once nothing is pending or the polls run out.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPoiImageDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private const val MODERATION_PENDING = "pending"

/**
 * With the defaults, polling lasts at most 15 × 8000 ms, which is 120 seconds.
 */
const val WISHLIST_MODERATION_POLL_INTERVAL_MILLIS = 8000L
const val WISHLIST_MODERATION_MAX_POLLS = 15

fun wishlistPlaceHasPendingOwnModeration(place: WishlistPlaceDto): Boolean {
    // A place counts as pending if the user's own review is pending or any image marked as theirs
    // is pending.
    if (place.myReviewStatus == MODERATION_PENDING) return true
    return place.userImages.any { it.isMine && it.reviewStatus == MODERATION_PENDING }
}

fun wishlistHasPendingOwnModeration(detail: WishlistDetailDto): Boolean {
    return detail.places.any { wishlistPlaceHasPendingOwnModeration(it) }
}

fun WishlistDetailDto.mergingModerationStatus(from: WishlistDetailDto): WishlistDetailDto {
    // Places missing from the refreshed copy keep their local data, and places found only in the
    // refreshed copy are not added.
    val fromById = from.places.associateBy { it.id }
    return copy(
        places = places.map { place ->
            val refreshed = fromById[place.id] ?: return@map place
            place.mergingModerationStatus(refreshed)
        }
    )
}

fun WishlistPlaceDto.mergingModerationStatus(
    from: WishlistPlaceDto
): WishlistPlaceDto {
    // Only moderation fields change, and myReviewStatus is taken from the refreshed place even
    // when it is null.
    return copy(
        userImages = userImages.mergingOwnImageStatus(from),
        myReviewStatus = from.myReviewStatus
    )
}

private fun List<WishlistPoiImageDto>.mergingOwnImageStatus(
    from: WishlistPlaceDto
): List<WishlistPoiImageDto> {
    // Only the first own image is updated; if the refreshed place has no own image, that image's
    // status becomes null.
    val ownId = firstOrNull { it.isMine }?.id ?: return this
    val reviewStatus = from.userImages.firstOrNull { it.isMine }?.reviewStatus
    return map { image ->
        if (image.id == ownId) image.copy(reviewStatus = reviewStatus) else image
    }
}

/** One background watcher per wishlist + pending state; do not cancel unchanged pending watches. */
fun wishlistModerationWatchDecision(
    previous: WishlistModerationWatchKey?,
    jobActive: Boolean,
    next: WishlistModerationWatchKey
): WishlistModerationWatchDecision {
    // An equal pending key is kept even when its job has finished, so a watch that used up its
    // polls restarts only after the key changes.
    if (previous == next && (jobActive || previous.pending)) {
        return WishlistModerationWatchDecision(cancelCurrent = false, start = false)
    }
    // A changed key, or an equal key that is not pending with no active job, cancels the old job;
    // a new job starts only when the next key is pending.
    return WishlistModerationWatchDecision(cancelCurrent = true, start = next.pending)
}

/**
 * Polls [fetch] at most [maxPolls] times until the owner's place/photo is no longer pending, then stops.
 * Stops immediately if [current] has no pending own moderation (nothing to refresh).
 */
suspend fun wishlistModerationStatusRefresh(
    current: () -> WishlistDetailDto?,
    fetch: suspend () -> WishlistDetailDto,
    apply: (WishlistDetailDto) -> Unit,
    sleep: suspend (Long) -> Unit = { delay(it) },
    maxPolls: Int = WISHLIST_MODERATION_MAX_POLLS,
    intervalMillis: Long = WISHLIST_MODERATION_POLL_INTERVAL_MILLIS,
) {
    val start = current() ?: return
    if (!wishlistHasPendingOwnModeration(start)) return

    // A failed fetch still uses up one of the maxPolls attempts.
    repeat(maxPolls) {
        sleep(intervalMillis)
        val refreshed = try {
            fetch()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Keep polling after a failed fetch.
            return@repeat
        }
        // Local state is read again after the fetch so that edits made during the wait are kept; a
        // null detail stops polling.
        val local = current() ?: return
        val merged = local.mergingModerationStatus(refreshed)
        if (merged != local) apply(merged)
        // Polling stops based on the fetched copy, not the merged one.
        if (!wishlistHasPendingOwnModeration(refreshed)) return
    }
}
