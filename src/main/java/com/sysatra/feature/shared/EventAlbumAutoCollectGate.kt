package com.sysatra.feature.shared

/**
 * Decides whether a newly-indexed photo should be auto-collected into an event album: it has
 * to match at least one enabled dimension (time window or person co-occurrence) and carry
 * memory-grade content.
 *
 * Pure (Android-framework-free) logic so it can be unit tested directly. Order matters: the
 * user's manual rejections/ignores win first, then the time / person dimensions are checked
 * before any content check, so unrelated photos short-circuit early.
 */
object EventAlbumAutoCollectGate {

    /** Raw content-kind value of a screen capture. */
    const val CONTENT_KIND_SCREEN_CAPTURE = "screenCapture"

    data class Settings(
        val windowStartEpochMs: Long? = null,
        val windowEndEpochMs: Long? = null,
        val includeScreenshots: Boolean = false,
        /** When on, photos whose detected faces are all "me" are skipped (see [isOnlyMePhoto]). */
        val skipOnlyMe: Boolean = false,
        /**
         * Whether the person co-occurrence dimension participates at all. When it is off, a
         * missing person match is not a reason to exclude a photo that matches the time window.
         */
        val personDimensionEnabled: Boolean = false,
        /** Minimum distinct matching people required to match the person dimension (at least 1 is enforced). */
        val personMinimumCooccurrence: Int = 1,
    )

    data class Decision(
        val shouldCollect: Boolean,
        val skipReason: SkipReason? = null,
    )

    enum class SkipReason {
        OutsideTimeWindow,
        NoPersonMatch,
        NoDimensionMatch,
        NonMemoryContent,
        OnlyMe,
        RejectedByUser,
        IgnoredByUser,
    }

    /**
     * @param takenAtEpochMs the photo's capture time, when known; null means the time dimension
     * can't match.
     * @param contentKindRaw the photo's resolved content-kind raw value, if the caller has one.
     * @param isScreenshot quick screenshot heuristic, used together with [contentKindRaw] to
     * enforce the `includeScreenshots` setting.
     * @param faceCount / [meFaceCount] for the [Settings.skipOnlyMe] check -- see isOnlyMePhoto.
     * @param fingerprintId the photo's stable identity. Null or blank skips the rejection/ignore
     * checks; every other gate still runs.
     * @param rejectedFingerprints fingerprintIds manually excluded from this event album --
     * exclusion wins over every other dimension.
     * @param ignoredFingerprints fingerprintIds the user already ignored for this event album.
     * @param matchingPersonCount number of matching people in the photo, see [matchingPersonCount].
     */
    fun decide(
        takenAtEpochMs: Long?,
        contentKindRaw: String?,
        isScreenshot: Boolean,
        faceCount: Int,
        meFaceCount: Int,
        fingerprintId: String?,
        settings: Settings,
        rejectedFingerprints: Set<String>,
        ignoredFingerprints: Set<String> = emptySet(),
        matchingPersonCount: Int = 0,
    ): Decision {
        // A blank fingerprint is treated the same as a missing one.
        val normalizedFingerprintId = fingerprintId?.takeIf { it.isNotBlank() }
        // Rejection is checked before ignore, so a fingerprint present in both sets reports
        // RejectedByUser.
        if (normalizedFingerprintId != null && normalizedFingerprintId in rejectedFingerprints) {
            return Decision(shouldCollect = false, skipReason = SkipReason.RejectedByUser)
        }
        if (normalizedFingerprintId != null && normalizedFingerprintId in ignoredFingerprints) {
            return Decision(shouldCollect = false, skipReason = SkipReason.IgnoredByUser)
        }

        // Both ends must be set. A window with only one end is treated as not configured, so the
        // skip reason falls through to the person or no-dimension case.
        val timeConfigured = settings.windowStartEpochMs != null && settings.windowEndEpochMs != null
        // The caller decides whether the person dimension participates and passes it in as a flag.
        val personConfigured = settings.personDimensionEnabled
        val inWindow = timeConfigured && isInsideWindow(takenAtEpochMs, settings.windowStartEpochMs, settings.windowEndEpochMs)
        // A minimum of 0 or less is raised to 1, so a photo with zero matching people never
        // matches the person dimension.
        val personMatch = personConfigured && matchingPersonCount >= settings.personMinimumCooccurrence.coerceAtLeast(1)
        // Either dimension alone is enough. A photo inside the window is collected even when the
        // person dimension is enabled and finds nobody.
        val dimensionMatched = inWindow || personMatch
        if (!dimensionMatched) {
            // Report the most specific reason: the time window if one is configured, otherwise
            // the person dimension if enabled, otherwise that no dimension is set up at all.
            return Decision(
                shouldCollect = false,
                skipReason = when {
                    // The time window takes priority when both dimensions are configured and
                    // neither matched.
                    timeConfigured -> SkipReason.OutsideTimeWindow
                    personConfigured -> SkipReason.NoPersonMatch
                    else -> SkipReason.NoDimensionMatch
                },
            )
        }

        // Content is checked only after a dimension matched, so a screenshot outside the window
        // reports OutsideTimeWindow rather than NonMemoryContent.
        if (isNonMemoryContent(contentKindRaw = contentKindRaw, isScreenshot = isScreenshot, includeScreenshots = settings.includeScreenshots)) {
            return Decision(shouldCollect = false, skipReason = SkipReason.NonMemoryContent)
        }

        // This runs after the content check, so an excluded screenshot of only "me" reports
        // NonMemoryContent.
        if (settings.skipOnlyMe && isOnlyMePhoto(faceCount = faceCount, meFaceCount = meFaceCount)) {
            return Decision(shouldCollect = false, skipReason = SkipReason.OnlyMe)
        }

        return Decision(shouldCollect = true)
    }

    /** Inclusive-start, exclusive-end window [start, end). Returns false whenever any of the
     *  three timestamps is missing, so an unknown capture time never matches a window. */
    fun isInsideWindow(takenAtEpochMs: Long?, windowStartEpochMs: Long?, windowEndEpochMs: Long?): Boolean {
        if (takenAtEpochMs == null || windowStartEpochMs == null || windowEndEpochMs == null) return false
        // This is half-open: for start 1000 and end 2000, 1000 matches and 2000 does not. A window
        // with start >= end is empty and never matches.
        return takenAtEpochMs in windowStartEpochMs until windowEndEpochMs
    }

    /** How many person entries in [personClusterIdsByName] (name -> member cluster ids) have at
     *  least one member in the photo's own [recordClusterIds]. Each name counts at most once. */
    fun matchingPersonCount(recordClusterIds: Set<String>, personClusterIdsByName: Map<String, Set<String>>): Int {
        if (recordClusterIds.isEmpty() || personClusterIdsByName.isEmpty()) return 0
        // For example, record {a, b} against X={a, c}, Y={b}, Z={d} gives 2. X counts once even if
        // several of its members appear.
        return personClusterIdsByName.count { (_, memberIds) -> recordClusterIds.any { it in memberIds } }
    }

    /** True when the photo is a screenshot (by [isScreenshot] or by [contentKindRaw] being
     *  screenCapture) and screenshots are not included. */
    fun isNonMemoryContent(contentKindRaw: String?, isScreenshot: Boolean, includeScreenshots: Boolean): Boolean {
        // Either signal alone marks the photo as a screen capture.
        val isScreenCaptureContent = isScreenshot || contentKindRaw == CONTENT_KIND_SCREEN_CAPTURE
        return isScreenCaptureContent && !includeScreenshots
    }

    /** "Only me" = at least one face exists and every detected face is "me"
     *  (meFaceCount >= faceCount). A faceless photo is never an "only me" photo. */
    fun isOnlyMePhoto(faceCount: Int, meFaceCount: Int): Boolean {
        // A meFaceCount above faceCount still counts as "only me".
        return faceCount > 0 && meFaceCount >= faceCount
    }
}
