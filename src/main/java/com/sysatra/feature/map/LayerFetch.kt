/*
 * Fetches every tile of one layer concurrently on the IO dispatcher within the caller's scope, and
 * drops tiles whose fetch returned null.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.layerFetch(
    tiles: List<TiandituTile>,
    layer: String,
    tk: String,
): List<Pair<TiandituTile, Bitmap>> {
    // One async job per tile; the shared gate inside tileFetch, not this map, limits how many
    // requests run at once.
    val jobs = tiles.map { tile ->
        async(Dispatchers.IO) { tileFetch(layer, tile, tk) }
    }
    // awaitAll keeps the input order and throws if any job fails.
    return jobs.awaitAll().filterNotNull()
}
