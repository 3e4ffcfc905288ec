/*
 * Delegates loading layer baseName for the given tiles to TiandituClient.loadLayer, returning its
 * pairs unchanged.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap

internal suspend fun baseLayerLoad(
    baseName: String,
    tiles: List<TiandituTile>,
    tk: String,
): List<Pair<TiandituTile, Bitmap>> {
    return TiandituClient.loadLayer(baseName, tiles, tk)
}
