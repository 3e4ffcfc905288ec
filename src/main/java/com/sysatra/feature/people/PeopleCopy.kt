package com.sysatra.feature.people

import androidx.annotation.StringRes

/**
 * Maps raw counts and sharing flags to Android string resources.
 * Keys are `people_*`.
 */
object PeopleCopy {
    /** Unnamed cluster subtitle: either number of photos (plurals) or generic indexing line. */
    fun unnamedClusterSubtitleRes(photoCount: Int): Int =
        if (photoCount > 0) {
            // A count of zero or below is treated as still indexing, not as "no photos".
            R.plurals.people_count_photos
        } else {
            R.string.people_indexing_placeholder
        }

    /**
     * Family-shared People row subtitle: status vs who is sharing.
     * Stopped sharing takes precedence over the owner line.
     */
    @StringRes
    fun familySharedSubtitleRes(
        stillShared: Boolean,
        ownerBlank: Boolean,
    ): Int =
        when {
            // Checked first so a stopped share never names its owner, even when a name is set.
            !stillShared -> R.string.people_family_stopped_sharing
            ownerBlank -> R.string.people_family_shared_by_unknown
            else -> R.string.people_family_shared_by
        }

    /** Hidden overflow entry: with or without count. */
    @StringRes
    fun overflowHiddenRes(hiddenCount: Int): Int =
        if (hiddenCount > 0) {
            // A count of zero or below falls back to the wording without a count.
            R.string.people_overflow_hidden_count
        } else {
            R.string.people_overflow_hidden
        }

    /** Hidden family list title: with or without count. */
    @StringRes
    fun overflowFamilyHideRes(count: Int): Int =
        if (count > 0) {
            R.string.people_family_hide_list_count
        } else {
            R.string.people_family_hide_list
        }
}
