/*
 * Gives each template a tile size per density tier and the share of the canvas its shape fills,
 * then turns both into a cell count on a 2000-pixel square.
 */
package com.sysatra.feature.mosaic.domain

enum class MosaicTemplate {
    HEART,
    DIGIT_TEXT,
    BIG_TEXT,
    ;

    val effectiveAreaRatio: Double get() = when (this) {
        HEART -> 0.65
        DIGIT_TEXT, BIG_TEXT -> 0.35
    }

    fun tileSidePx(tier: MosaicDensityTier): Int? = when (this to tier) {
        HEART to MosaicDensityTier.FULL,
        DIGIT_TEXT to MosaicDensityTier.FULL -> 40
        HEART to MosaicDensityTier.MEDIUM,
        DIGIT_TEXT to MosaicDensityTier.MEDIUM -> 50
        HEART to MosaicDensityTier.LOW,
        DIGIT_TEXT to MosaicDensityTier.LOW -> 64
        BIG_TEXT to MosaicDensityTier.FULL -> 80
        BIG_TEXT to MosaicDensityTier.MEDIUM -> 108
        // No tile size means no cell count, which the pool policies treat as never open.
        BIG_TEXT to MosaicDensityTier.LOW -> null
        else -> null
    }

    fun cellCount(tier: MosaicDensityTier): Int? {
        val tile = tileSidePx(tier) ?: return null
        return cellCount(tile, effectiveAreaRatio)
    }

    companion object {
        fun cellCount(tileSidePx: Int, effectiveAreaRatio: Double): Int {
            val boxW = 2000.0 / tileSidePx.toDouble()
            val boxH = boxW
            // 40px tiles give 50 by 50 boxes; HEART keeps 65%, so round(2500 × 0.65) = 1625 cells.
            return kotlin.math.round(boxW * boxH * effectiveAreaRatio).toInt()
        }
    }
}
