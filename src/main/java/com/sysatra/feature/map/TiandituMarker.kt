package com.sysatra.feature.map

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 一个待渲染的地图标记。 */
data class TiandituMarker(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    /** 标记上显示的序号。 */
    val number: Int,
    /** 可选的照片；可为 null。 */
    val photo: ImageBitmap? = null,
    val diameter: Dp = 28.dp,
    /** 是否已到访。 */
    val visited: Boolean = false,
)
