/*
 * Loads layer annoName through annoLayerLoad and keys each bitmap by its normalized tile, so tiles
 * that normalize to the same key keep only the last bitmap.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap

internal suspend fun annoTask(
    annoName: String,
    wanted: List<TiandituTile>,
    tk: String,
): Map<TiandituTile, Bitmap> {
    return annoLayerLoad(annoName, wanted, tk)
        .associate { (tile, bmp) -> TiandituClient.normalize(tile) to bmp }
}
