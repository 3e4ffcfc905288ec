/*
 * Chooses whether a thumbnail fills its cell or fits inside it.
 */
package com.sysatra.feature.common

enum class PhotoThumbnailContentMode {
    Fill,
    Fit,
}
