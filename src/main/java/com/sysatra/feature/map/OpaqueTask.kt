/*
 * Returns TiandituClient.loadFilled's tile-to-bitmap map for layer opaqueName and the wanted
 * tiles, unchanged.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap

internal suspend fun opaqueTask(
    opaqueName: String,
    wanted: List<TiandituTile>,
    tk: String,
): Map<TiandituTile, Bitmap> {
    return TiandituClient.loadFilled(opaqueName, wanted, tk)
}
