/*
 * Stateless checks over TimelinePhoto lists. Hidden filtering reads each photo's
 * effectiveIsHidden, and fold decisions rank explicit user choices above the stored classifier
 * results.
 */
package com.sysatra.feature.timeline

/**
 * 纯函数：Timeline 过滤与有效状态判定。
 */
object TimelineRecordQuery {
    fun filterNotHidden(photos: List<TimelinePhoto>): List<TimelinePhoto> =
        photos.filterNot { it.effectiveIsHidden }

    fun filterHidden(photos: List<TimelinePhoto>): List<TimelinePhoto> =
        photos.filter { it.effectiveIsHidden }

    fun filterPhotos(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean = true,
        stableDuringScan: Boolean = false,
    ): List<TimelinePhoto> = photos.filterNot {
        it.effectiveIsHidden
    }

    fun filterFolded(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean = true,
        stableDuringScan: Boolean = false,
    ): List<TimelinePhoto> = emptyList()

    fun isEffectivelyFolded(
        photo: TimelinePhoto,
        alwaysHideScreenshots: Boolean,
        stableDuringScan: Boolean = false,
    ): Boolean {
        // Rule order matters: userMarkedAsPhoto beats a stored override, and keep beats fold. So a
        // photo marked as a photo with override fold still returns false.
        if (photo.userMarkedAsPhoto) return false
        if (photo.userOverrideRaw == "keep") return false
        if (photo.userOverrideRaw == "fold") return true

        // With stableDuringScan true, both the kind and the fold flag come from the heuristic
        // fields, so one of each is never mixed.
        val kind = if (stableDuringScan) photo.heuristicContentKind else photo.contentKind
        val shouldFold = if (stableDuringScan) photo.heuristicShouldFold else photo.shouldFold

        // Screen captures are never folded when alwaysHideScreenshots is false, whatever
        // shouldFold says.
        if (!alwaysHideScreenshots && kind == PhotoContentKind.ScreenCapture) return false
        return shouldFold
    }
}
