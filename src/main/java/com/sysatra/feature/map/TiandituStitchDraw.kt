/*
 * Composites the three tile maps onto a new ARGB_8888 bitmap of the requested size, placing each
 * tile at its camera screen rect. Layers paint in the order base, overlay, annotation, so later
 * layers cover earlier ones.
 */
package com.sysatra.feature.map

import android.graphics.Bitmap

/**
 * 把各层瓦片按 [TiandituTiles.tileScreenRect] 投影到一张 [widthPx]×[heightPx] 的位图上：
 * 先画底图，再画非均匀填充的覆盖层瓦片，最后画标注。
 */
internal fun drawStitchedBitmap(
    widthPx: Int,
    heightPx: Int,
    wanted: List<TiandituTile>,
    opaque: Map<TiandituTile, Bitmap>,
    overlay: Map<TiandituTile, Bitmap>,
    anno: Map<TiandituTile, Bitmap>,
    camera: TiandituCamera,
): Bitmap {
    val bitmap = android.graphics.Bitmap.createBitmap(widthPx, heightPx, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    // The background is filled first, so areas that no base tile covers still get a solid color.
    canvas.drawColor(0xFFF4F1E8.toInt())
    // FILTER_BITMAP_FLAG smooths tiles that are scaled into a rect whose size differs from the
    // bitmap's own size.
    val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)
    // Base tiles are drawn in the order tilesToDraw returns. A tile missing from opaque is
    // skipped.
    for (tile in TiandituTiles.tilesToDraw(wanted, opaque.keys)) {
        opaque[tile]?.let { drawTile(camera, widthPx, heightPx, canvas, paint, tile, it) }
    }
    overlay.forEach { (tile, bmp) ->
        // 跳过均匀填充的覆盖层瓦片
        if (!TiandituClient.isUniformFill(bmp)) drawTile(camera, widthPx, heightPx, canvas, paint, tile, bmp)
    }
    anno.forEach { (tile, bmp) -> drawTile(camera, widthPx, heightPx, canvas, paint, tile, bmp) }
    return bitmap
}

/** 按 [TiandituTiles.tileScreenRect] 把单张瓦片画入画布，右、下各外扩 1px 以盖住接缝。 */
private fun drawTile(
    camera: TiandituCamera,
    widthPx: Int,
    heightPx: Int,
    canvas: android.graphics.Canvas,
    paint: android.graphics.Paint,
    tile: TiandituTile,
    bmp: Bitmap,
) {
    val r = TiandituTiles.tileScreenRect(tile, camera, widthPx, heightPx)
    val left = r.left.toFloat()
    val top = r.top.toFloat()
    // For example, a rect at left 10 with width 256 is drawn from 10f to 267f.
    val right = left + r.width.toFloat() + 1f
    val bottom = top + r.height.toFloat() + 1f
    canvas.drawBitmap(
        bmp,
        null,
        android.graphics.RectF(left, top, right, bottom),
        paint,
    )
}
