/*
 * Runs the base and anno layer loads concurrently in a child scope, so a failure in either cancels
 * the other and propagates.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// 底图与注记并发加载：先等待底图完成，再返回注记的结果
internal suspend fun waveLoad(
    baseName: String,
    tiles: List<TiandituTile>,
    tk: String,
    annoName: String,
): List<Pair<TiandituTile, Bitmap>> = coroutineScope {
    val baseResult = async { baseLayerLoad(baseName, tiles, tk) }
    val annoResult = async { annoLayerLoad(annoName, tiles, tk) }
    // The base pairs are thrown away; this await only delays the return until the base load
    // finishes and rethrows its failure.
    baseResult.await()
    annoResult.await()
}
