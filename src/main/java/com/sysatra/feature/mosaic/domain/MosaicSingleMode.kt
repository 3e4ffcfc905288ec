/*
 * Single-mosaic modes, picked by pool size in MosaicPoolPolicy.recommendedMode.
 */
package com.sysatra.feature.mosaic.domain

enum class MosaicSingleMode {
    FULL_MOSAIC,
    CURATION,
    GUIDE,
}
