/*
 * Holds separate image and video counts, with their sum as total.
 */
package com.sysatra.feature.timeline

data class MediaStoreLibraryCount(
    val imageCount: Int = 0,
    val videoCount: Int = 0,
) {
    val total: Int get() = imageCount + videoCount
}
