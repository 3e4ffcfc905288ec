package com.sysatra.feature.map

import android.graphics.Bitmap
import kotlin.Pair

/**
 * 已解码的底图与注记瓦片。
 */
data class TiandituLayerBitmaps(
    val base: List<Pair<TiandituTile, Bitmap>>,
    val anno: List<Pair<TiandituTile, Bitmap>>,
)
