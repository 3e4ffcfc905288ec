package com.sysatra.feature.shared

import com.sysatra.core.model.SharedAlbumPhotoDto

import java.time.Instant

/**
 * Whether a newly indexed **shared album** fingerprint should count as unseen.
 *
 * A blank [contributorId] never counts. A missing or blank [currentUserId] excludes nothing;
 * otherwise the current user's own contributions are excluded.
 */
fun shouldIndexUnseenContribution(contributorId: String, currentUserId: String?): Boolean {
    if (contributorId.isBlank()) return false
    if (currentUserId.isNullOrBlank()) return true
    return contributorId != currentUserId
}

/** Unseen items newer than [lastSeen] and within the stale window. */
fun unseenCount(
    items: List<SharedAlbumUnseenItem>,
    currentUserId: String,
    lastSeen: Instant?,
    now: Instant = Instant.now(),
    staleAfterDays: Int = SharedAlbumUnseenDefaults.STALE_AFTER_DAYS,
): Int {
    // With no lastSeen, every item that is not stale counts.
    val seen = lastSeen ?: Instant.EPOCH
    // E.g. now on day 20 with 14 days gives a cutoff of day 6; items added at or before it are
    // skipped.
    val staleCutoff = now.minus(staleAfterDays.toLong(), java.time.temporal.ChronoUnit.DAYS)
    return items.count { item ->
        item.contributorId != currentUserId &&
            item.addedAt.isAfter(seen) &&
            item.addedAt.isAfter(staleCutoff)
    }
}

/**
 * Keeps input order and duplicates; only membership in the keep set is checked.
 */
fun pruneUnseenFingerprintIds(
    fingerprintIds: Iterable<String>,
    keepingFingerprintIds: Set<String>,
): List<String> =
    fingerprintIds.filter { it in keepingFingerprintIds }

/**
 * For a new fingerprint whose [rawAddedAt] is at or less than 1s before [lastSeen],
 * returns `lastSeen + 1ms` so it counts as after `lastSeen`. Otherwise [rawAddedAt]
 * is returned unchanged.
 */
fun addedAtForNewFingerprint(
    rawAddedAt: Instant,
    lastSeen: Instant?,
    isNewFingerprint: Boolean,
): Instant {
    if (!isNewFingerprint || lastSeen == null || rawAddedAt.isAfter(lastSeen)) {
        return rawAddedAt
    }
    val delta = java.time.temporal.ChronoUnit.MILLIS.between(rawAddedAt, lastSeen)
    // E.g. raw 10:00:00.400 and lastSeen 10:00:01.000 give a delta of 600 ms, so this returns
    // 10:00:01.001. Gaps of a second or more stay as given.
    if (delta in 0 until 1_000L) return lastSeen.plusMillis(1L)
    return rawAddedAt
}

/**
 * Whether to keep a fingerprint row during pruning.
 *
 * Keep explicitly listed ids, or anything added after [protectingAddedAfter].
 */
fun shouldKeepDuringPrune(
    fingerprintId: String,
    addedAt: Instant,
    keeping: Set<String>,
    protectingAddedAfter: Instant?,
): Boolean {
    if (fingerprintId in keeping) return true
    if (protectingAddedAfter == null) return false
    return addedAt.isAfter(protectingAddedAfter)
}

fun formatUnseenBadgeCount(count: Int): String {
    if (count <= 0) return ""
    if (count > SharedAlbumUnseenDefaults.UNSEEN_BADGE_CAP) return "99+"
    return "+$count"
}

/** Photo-details banner: 0 when there is nothing new. */
fun formatUnseenPhotoBannerCount(count: Int): String {
    if (count <= 0) return "0"
    if (count > SharedAlbumUnseenDefaults.UNSEEN_BADGE_CAP) return "99+"
    return count.toString()
}

/**
 * Instant.parse throws DateTimeParseException unless addedAt is an ISO-8601 instant such as one
 * ending in Z.
 */
fun SharedAlbumPhotoDto.toUnseenItem(): SharedAlbumUnseenItem =
    SharedAlbumUnseenItem(
        contributorId = contributorId,
        addedAt = Instant.parse(addedAt),
    )

/** True when an authoritative, non-empty photo list covers the album's photo count. */
fun photoSetLooksComplete(
    photosAreAuthoritative: Boolean,
    albumPhotoCount: Int,
    albumPhotosCount: Int,
): Boolean {
    if (!photosAreAuthoritative || albumPhotosCount <= 0) return false
    // A non-positive album count is treated as unknown, so any non-empty authoritative list
    // passes.
    if (albumPhotoCount <= 0) return true
    return albumPhotosCount >= albumPhotoCount
}
