/*
 * Holds a single 2500 ms completed-dwell duration for the share-upload banner.
 */
package com.sysatra.feature.albums

object AlbumShareUploadBannerTuning {
    const val completedDwellMs: Long = 2500L
}
