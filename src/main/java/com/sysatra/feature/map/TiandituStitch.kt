/*
 * Loads the base, optional overlay and annotation layers concurrently in one coroutine scope and
 * returns three maps keyed by normalized tile. If any load throws, coroutineScope cancels the
 * other two and rethrows.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 三路并发加载（协程）：
 *  - 底图瓦片
 *  - 上层覆盖层（[overlayName] 为 null 时为空）
 *  - 标注瓦片
 *
 * @param opaqueName 底图层名
 * @param wanted 需要加载的瓦片集合
 * @return 底图/叠加/标注三张按规范化瓦片索引的位图表
 */
internal suspend fun TiandituClient.stitchLayers(
    opaqueName: String,
    wanted: List<TiandituTile>,
    tk: String,
    overlayName: String?,
    annoName: String,
): Triple<Map<TiandituTile, Bitmap>, Map<TiandituTile, Bitmap>, Map<TiandituTile, Bitmap>> =
    coroutineScope {
        val opaque = async {
            // When loadFilled yields nothing, the base layer falls back to a plain loadLayer call.
            // Tiles that normalize to the same key collapse, and associate keeps the last bitmap.
            loadFilled(opaqueName, wanted, tk).toList()
                .ifEmpty { loadLayer(opaqueName, wanted, tk) }
                .associate { (t, b) ->
                    TiandituClient.normalize(t) to b
                }
        }
        val over = async {
            overlayName?.let { loadLayer(it, wanted, tk) }
                ?.associate { (t, b) ->
                    TiandituClient.normalize(t) to b
                }.orEmpty()
        }
        val anno = async {
            loadLayer(annoName, wanted, tk)
                .associate { (t, b) ->
                    TiandituClient.normalize(t) to b
                }
        }
        // Awaiting in this order keeps the Triple as base, overlay, annotation.
        Triple(opaque.await(), over.await(), anno.await())
    }
