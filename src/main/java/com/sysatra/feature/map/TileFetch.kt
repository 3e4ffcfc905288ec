/*
 * Fetches one tile of a layer while holding TiandituClient's shared gate, pairing the tile with
 * its bitmap or returning null.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap

internal suspend fun tileFetch(
    layer: String,
    tile: TiandituTile,
    tk: String,
): Pair<TiandituTile, Bitmap>? {
    val gate = TiandituClient.gate
    gate.acquire()
    return try {
        TiandituClient.fetchTile(layer, tile, tk)?.let { tile to it }
    } finally {
        gate.release()
    }
}
