package com.sysatra.feature.mosaic.rendering

/** 占位实色（RGB 分量取值 0…1）。 */
data class MosaicSpecColor(val r: Float, val g: Float, val b: Float)
