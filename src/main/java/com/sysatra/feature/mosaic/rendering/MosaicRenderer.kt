/*
 * Draws a square mosaic bitmap from a MosaicComposition and encodes it as JPEG. renderGrouped
 * paints the background and loads each distinct photo once through the injected loader. For every
 * cell that uses the photo, it places the image with cellRect and aspectFillDrawRect inside a clip
 * of that cell. exportJpeg re-encodes at falling quality to fit a byte limit, and solidBlock makes
 * plain colour tiles.
 */
package com.sysatra.feature.mosaic.rendering

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.sysatra.feature.mosaic.domain.MosaicComposition
import com.sysatra.feature.mosaic.domain.MosaicGridCell
import java.io.ByteArrayOutputStream
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/**
 * 网格拼图绘制核心（纯函数 + 一个 suspend 入口），无 UI 依赖：
 * 同一 [MosaicComposition] → 相同的坐标、缩放、裁切规则。
 */
object MosaicRenderer {

    /** 第 (column, row) 格（行优先）在 canvasSide² 画布内的绘制矩形（像素坐标）。 */
    fun cellRect(column: Int, row: Int, gridPerSide: Int, canvasSide: Int): RectF {
        if (gridPerSide <= 0 || canvasSide <= 0) return RectF()
        // Cells are equal float squares: a 1000-pixel canvas with 3 per side gives column 2, row 1
        // the rect (666.67, 333.33, 1000, 666.67).
        val cell = canvasSide.toFloat() / gridPerSide.toFloat()
        return RectF(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell)
    }

    /** aspectFill 等比放大居中裁切（对应 Android `centerCrop`）：返回源图 scale 后应绘制到 target
     *  的矩形（中心对齐）；整格内填满、超出部分被 target 裁掉。 */
    fun aspectFillDrawRect(imageWidth: Int, imageHeight: Int, target: RectF): RectF {
        if (imageWidth <= 0 || imageHeight <= 0 || target.width() <= 0f || target.height() <= 0f) return RectF()
        // The larger ratio makes the image cover both axes: 400×200 into a 100×100 target at the
        // origin gives scale 0.5 and rect (-50, 0, 150, 100).
        val scale = max(
            target.width() / imageWidth.toFloat(),
            target.height() / imageHeight.toFloat(),
        )
        val width = imageWidth.toFloat() * scale
        val height = imageHeight.toFloat() * scale
        val left = target.centerX() - width / 2f
        val top = target.centerY() - height / 2f
        return RectF(left, top, target.centerX() + width / 2f, target.centerY() + height / 2f)
    }

    /**
     * 按分组布局绘制拼图。loadImage 由调用方注入。
     * 按照片 identifier 分组后每张照片只加载一次，对所有命中格做 aspectFill。
     */
    suspend fun renderGrouped(
        composition: MosaicComposition,
        canvasSide: Int,
        backgroundColor: Int = Color.WHITE,
        loadImage: suspend (String) -> Bitmap?,
    ): Bitmap? {
        if (canvasSide <= 0 || composition.cells.isEmpty() || composition.gridPerSide <= 0) return null
        val canvasBitmap = Bitmap.createBitmap(canvasSide, canvasSide, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(backgroundColor)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

        // Grouping means each photo is loaded once for all of its cells; when a load returns null
        // those cells are skipped and keep the background colour.
        val grouped = composition.cells.groupBy { it.photoIdentifier }
        for ((identifier, cells) in grouped) {
            // On cancellation the partly drawn canvas is recycled and null is returned rather than
            // a half-finished mosaic.
            if (!coroutineContext.isActive) { canvasBitmap.recycle(); return null }
            val source = coroutineContext.ensureActive().let { loadImage(identifier) } ?: continue
            for (cell in cells) {
                val target = cellRect(cell.column, cell.row, composition.gridPerSide, canvasSide)
                val drawRect = aspectFillDrawRect(source.width, source.height, target)
                canvas.save()
                // 整格内绘制（越界部分由 clipRect 裁掉）
                canvas.clipRect(target)
                canvas.drawBitmap(source, null, drawRect, paint)
                canvas.restore()
            }
            // The loaded bitmap is recycled once all its cells are drawn, so loadImage must return
            // a bitmap that nothing else still uses.
            if (!source.isRecycled) source.recycle()
        }
        return canvasBitmap
    }

    /**
     * 导出 JPEG：起始质量 0.85；超过 maxBytes（默认 2 MiB）时每步降 0.05、底线 0.5。
     * 返回 null=编码失败。
     */
    fun exportJpeg(image: Bitmap, quality: Float = 0.85f, maxBytes: Int = 2 * 1024 * 1024): ByteArray? {
        var currentQuality = quality
        var data = compress(image, currentQuality) ?: return null
        // Quality drops by 0.05 per pass, floored at 0.5; at that floor the loop stops, so the
        // result may still exceed maxBytes.
        while (data.size > maxBytes && currentQuality > 0.5f) {
            currentQuality = max(0.5f, currentQuality - 0.05f)
            // If a lower-quality encode fails, the last successful, larger encoding is returned
            // instead of null.
            data = compress(image, currentQuality) ?: break
        }
        return data
    }

    private fun compress(image: Bitmap, quality: Float): ByteArray? {
        val out = ByteArrayOutputStream()
        // The fraction is truncated toward zero and clamped to 1–100, the percent range
        // Bitmap.compress accepts.
        val percent = (quality * 100).toInt().coerceIn(1, 100)
        return if (image.compress(Bitmap.CompressFormat.JPEG, percent, out)) out.toByteArray() else null
    }

    /** 生成 64×64 实色方块 Bitmap；color 为 null 时用灰色。 */
    fun solidBlock(color: MosaicSpecColor?): Bitmap {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val argb = if (color == null) {
            Color.GRAY
        } else {
            // Components map 0…1 to 0…255 with clamping, so r = 0.5 gives 127.
            Color.rgb(
                (color.r * 255f).toInt().coerceIn(0, 255),
                (color.g * 255f).toInt().coerceIn(0, 255),
                (color.b * 255f).toInt().coerceIn(0, 255),
            )
        }
        Canvas(bitmap).drawColor(argb)
        return bitmap
    }
}
