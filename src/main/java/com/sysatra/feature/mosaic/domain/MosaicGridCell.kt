package com.sysatra.feature.mosaic.domain

/**
 * 单格。
 * 纯数据。[regionId] 非空 = 该格落在某个区域内；[photoIdentifier]
 * 是该格摄入的一张原图身份；[targetColor] 是它摄入后的目标色。
 */
data class MosaicGridCell(
    val column: Int,
    val row: Int,
    /** 所属区域 id，可为 null。 */
    val regionId: String?,
    /** 摄入的原图身份。 */
    val photoIdentifier: String,
    /** 摄入后的目标色。 */
    val targetColor: MosaicColorFeature?,
)
