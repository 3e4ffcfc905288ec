/*
 * Holds shared numeric limits and a model version string as compile-time constants.
 */
package com.sysatra.feature.socialpublish.domain

object ProductSpec {
    const val MAX_PRODUCTS = 5
    const val MAX_PHOTOS_PER_PRODUCT = 9
    const val MAX_NAME_CHARS = 30
    const val MAX_DESCRIPTION_CHARS = 60
    const val CLIP_MODEL_VERSION = "cnclip_vitl_v1"
}
