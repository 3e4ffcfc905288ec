/*
 * Delegates loading layer annoName for the given tiles to TiandituClient.loadLayer, returning its
 * pairs unchanged.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap

internal suspend fun annoLayerLoad(
    annoName: String,
    tiles: List<TiandituTile>,
    tk: String,
): List<Pair<TiandituTile, Bitmap>> {
    return TiandituClient.loadLayer(annoName, tiles, tk)
}
