package com.sysatra.feature.albums

/** String resources for the frozen cloud storage banner. */
object CloudStorageFrozenBannerCopy {
    /**
     * Returns a string resource ID rather than the text itself.
     */
    fun titleRes(): Int = R.string.albums_cloud_frozen_title

    fun subtitleRes(): Int = R.string.albums_cloud_frozen_subtitle
}
