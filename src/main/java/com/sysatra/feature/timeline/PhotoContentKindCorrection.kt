package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.timeline.classifier.foldsByDefault

/**
 * Single source of truth for mapping a user-picked chip to the `contentKind` (and fold state)
 * that routes a record into that chip through `coverageBucket`. Both the persistent writer
 * (`LocalAssetEntity`) and the in-memory writer (`TimelinePhoto`) call into this object so the
 * two storages apply the same correction.
 *
 * The correctable chips and the kinds their clicks map to:
 * - Photos          → `MemoryPhoto`
 * - Screenshots     → `ScreenCapture`
 * - DocumentsAndIDs → `Document`
 * - LowQuality      → `UtilityShot`
 *
 * All other chips are not correction targets and map to no kind.
 */
object PhotoContentKindCorrection {
    /** Chips the correction is allowed to route a photo to. */
    val correctableChips = listOf(
        TimelineLibraryChip.Photos,
        TimelineLibraryChip.Screenshots,
        TimelineLibraryChip.DocumentsAndIDs,
        TimelineLibraryChip.LowQuality,
    )

    /** The `contentKind` that makes a photo land under [forChip]'s `coverageBucket` branch. */
    fun contentKind(forChip: TimelineLibraryChip): PhotoContentKind? = when (forChip) {
        // Each kind here must be one that coverageBucket sends to the same chip, or a correction
        // would land the record under a different chip than the one clicked.
        TimelineLibraryChip.Photos -> PhotoContentKind.MemoryPhoto
        TimelineLibraryChip.Screenshots -> PhotoContentKind.ScreenCapture
        TimelineLibraryChip.DocumentsAndIDs -> PhotoContentKind.Document
        TimelineLibraryChip.LowQuality -> PhotoContentKind.UtilityShot
        // Coverage chips that are not correction targets.
        TimelineLibraryChip.Media,
        TimelineLibraryChip.All,
        TimelineLibraryChip.Favorites,
        TimelineLibraryChip.Unplaced,
        TimelineLibraryChip.NotInAlbum,
        TimelineLibraryChip.LivePhotos,
        TimelineLibraryChip.Video,
        TimelineLibraryChip.Duplicates,
        TimelineLibraryChip.Thumbnails,
        TimelineLibraryChip.Published,
        -> null
    }

    /**
     * True when the photo's **current** `coverageBucket` already matches [chip], as computed by
     * [TimelineLibraryChip.coverageBucket].
     */
    fun isAlreadyInTarget(photo: TimelinePhoto, chip: TimelineLibraryChip): Boolean =
        TimelineLibraryChip.coverageBucket(photo) == chip

    /** Same as [isAlreadyInTarget] but for the persistent [LocalAssetEntity] record. */
    fun isAlreadyInTarget(entity: LocalAssetEntity, chip: TimelineLibraryChip): Boolean {
        val kind = PhotoContentKind.fromRaw(entity.contentKindRaw)
        // A record with a duration that isn't a Live Photo buckets as video whatever its stored
        // kind, so the bucket check has to use the same video rule as the guard.
        val lockedToVideo = isExcludedFromCorrection(entity)
        return TimelineLibraryChip.coverageBucket(kind, lockedToVideo) == chip
    }

    /**
     * True when the record is a video and therefore should be exempted from user-driven
     * **kind** correction.
     */
    fun isExcludedFromCorrection(photo: TimelinePhoto): Boolean =
        photo.isVideo || photo.contentKind == PhotoContentKind.Video

    /**
     * Same as [isExcludedFromCorrection] but for the persistent [LocalAssetEntity] record.
     * A record with a duration counts as a video unless it is a Live Photo.
     */
    fun isExcludedFromCorrection(entity: LocalAssetEntity): Boolean {
        if (PhotoContentKind.fromRaw(entity.contentKindRaw) == PhotoContentKind.Video) return true
        // Live Photos carry a duration but stay correctable; any other record with durationMs
        // above zero is treated as a video.
        if (entity.durationMs > 0L && !entity.isLivePhoto) return true
        return false
    }

    /**
     * Returns the new LocalAssetEntity that should be persisted after the user picks [chip],
     * or null when no write is needed (e.g. photo is already in the target AND already locked
     * to that kind). Always resets the override flags — `userOverrideRaw` and
     * `userMarkedAsPhoto` — so a stale bucket override can never re-route the record later.
     * Always sets `userContentKindLocked = true` so the user's choice is kept.
     */
    fun apply(entity: LocalAssetEntity, chip: TimelineLibraryChip): LocalAssetEntity? {
        // Videos are never re-classified.
        if (isExcludedFromCorrection(entity)) return null
        // Chips outside correctableChips map to null, so clicking e.g. All never produces a write.
        val kind = contentKind(chip) ?: return null
        var next = entity
        var changed = false
        // Each field is compared before copying, so a record already in the final state returns
        // null and costs no database write.
        if (next.contentKindRaw != kind.raw) {
            next = next.copy(contentKindRaw = kind.raw)
            changed = true
        }
        // Fold state always follows the chosen kind's default, so a correction also discards any
        // earlier fold choice.
        val newShouldFold = kind.foldsByDefault
        if (next.shouldFold != newShouldFold) {
            next = next.copy(shouldFold = newShouldFold)
            changed = true
        }
        // Always clear the overrides so the chosen kind alone decides the bucket.
        if (next.userMarkedAsPhoto) {
            next = next.copy(userMarkedAsPhoto = false)
            changed = true
        }
        if (next.userOverrideRaw != null) {
            next = next.copy(userOverrideRaw = null)
            changed = true
        }
        // An unlocked record always counts as changed, even when kind and bucket already match.
        if (!next.userContentKindLocked) {
            next = next.copy(userContentKindLocked = true)
            changed = true
        }
        return if (changed) next else null
    }

    /**
     * Same as [apply] but works on the in-memory [TimelinePhoto]. Returns the updated photo,
     * or null when no change is needed.
     */
    fun applyToPhoto(photo: TimelinePhoto, chip: TimelineLibraryChip): TimelinePhoto? {
        // Same guard as `apply` — see `isExcludedFromCorrection`.
        if (isExcludedFromCorrection(photo)) return null
        val kind = contentKind(chip) ?: return null
        // The in-memory path skips only when the bucket already matches and the kind is locked;
        // fold and override fields are not compared here.
        val sameState = isAlreadyInTarget(photo, chip) && photo.userContentKindLocked
        if (sameState) return null
        // All five fields are written together, so a returned photo always has the overrides
        // cleared and the kind locked.
        return photo.copy(
            contentKind = kind,
            shouldFold = kind.foldsByDefault,
            userContentKindLocked = true,
            userMarkedAsPhoto = false,
            userOverrideRaw = null,
        )
    }
}
