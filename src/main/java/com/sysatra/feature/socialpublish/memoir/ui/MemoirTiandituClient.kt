package com.sysatra.feature.socialpublish.memoir.ui

import android.graphics.Bitmap

import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituClient
import com.sysatra.feature.map.TiandituLayerBitmaps

/**
 * Every call forwards its arguments unchanged to TiandituClient.
 */
object MemoirTiandituClient {
  /**
   * This is the only non-suspending call: it draws from the memory cache only.
   */
  fun snapshotVisible(
    camera: TiandituCamera,
    widthPx: Int,
    heightPx: Int,
  ): TiandituLayerBitmaps = TiandituClient.snapshotVisible(camera, widthPx, heightPx)

  suspend fun ensureVisible(
    tk: String,
    camera: TiandituCamera,
    widthPx: Int,
    heightPx: Int,
  ): TiandituLayerBitmaps = TiandituClient.ensureVisible(tk, camera, widthPx, heightPx)

  suspend fun loadVisible(
    tk: String,
    camera: TiandituCamera,
    widthPx: Int,
    heightPx: Int,
  ): TiandituLayerBitmaps = TiandituClient.loadVisible(tk, camera, widthPx, heightPx)

  /**
   * Returns one Bitmap instead of separate layer bitmaps; null when nothing could be loaded.
   */
  suspend fun stitch(
    tk: String,
    camera: TiandituCamera,
    widthPx: Int,
    heightPx: Int,
  ): Bitmap? = TiandituClient.stitch(tk, camera, widthPx, heightPx)
}
