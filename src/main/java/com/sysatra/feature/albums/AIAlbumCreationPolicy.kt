/*
 * Caps how many matched photos go straight into an AI album at 100 and reports the overflow left
 * as suggestions.
 */
package com.sysatra.feature.albums

internal object AIAlbumCreationPolicy {
    const val directEnrollMaxPhotoCount: Int = 100

    fun directEnrollCount(totalMatches: Int): Int = minOf(totalMatches, directEnrollMaxPhotoCount)

    /**
     * For 130 matches, direct enroll gives 100 and the overflow is 30; for 80 matches, the
     * overflow is 0.
     */
    fun suggestionOverflowCount(totalMatches: Int): Int = maxOf(0, totalMatches - directEnrollMaxPhotoCount)

    fun remainingDirectEnrollCapacity(alreadyEnrolledCount: Int): Int =
        maxOf(0, directEnrollMaxPhotoCount - alreadyEnrolledCount)
}
