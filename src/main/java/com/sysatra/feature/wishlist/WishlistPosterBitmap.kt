/*
 * Renders a wishlist poster into one bitmap drawn in a 720-unit-wide logical space and scaled by a
 * render scale derived from the total height. wishlistPosterBitmap measures per-style line
 * heights, asks the domain height functions for the total size, then draws the header, the
 * optional map, the rows with their timeline axis, and the footer. A single y cursor moves down
 * the page using those domain heights rather than what the draw calls return, so drawing offsets
 * and the height functions must stay in step or blocks will overlap. Separate helpers prepare
 * inputs: one marks route legs and pins onto a map bitmap, one encodes the QR bitmap, and one
 * decodes photos with power-of-two subsampling.
 */
package com.sysatra.feature.wishlist

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituTiles
import com.sysatra.feature.wishlist.domain.WishlistPosterLeg
import com.sysatra.feature.wishlist.domain.WishlistPosterMapPin
import com.sysatra.feature.wishlist.domain.WishlistPosterMetrics
import com.sysatra.feature.wishlist.domain.WishlistPosterPoint
import com.sysatra.feature.wishlist.domain.WishlistPosterRect
import com.sysatra.feature.wishlist.domain.wishlistPosterHeaderHeight
import com.sysatra.feature.wishlist.domain.wishlistPosterMapBlockHeight
import com.sysatra.feature.wishlist.domain.wishlistPosterPhotoWidth
import com.sysatra.feature.wishlist.domain.wishlistPosterRenderScale
import com.sysatra.feature.wishlist.domain.wishlistPosterRowHeight
import com.sysatra.feature.wishlist.domain.wishlistPosterStampDots
import com.sysatra.feature.wishlist.domain.wishlistPosterTotalHeight
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.roundToInt

/**
 * The hex literals exceed Int range and so are Longs; toInt keeps the same ARGB bits as a negative
 * Int colour.
 */
private const val INK = 0xFF2C2419.toInt()
private const val INK_SECONDARY = 0xFF6B5E52.toInt()
private const val INK_TERTIARY = 0xFF9A8B7E.toInt()
private const val PAPER = 0xFFFBF8F4.toInt()
private const val PRIMARY = 0xFFC4774A.toInt()
private const val STROKE = 0xFFE8E0D6.toInt()
private const val SURFACE = 0xFFFFFFFF.toInt()

/**
 * Each line height is descent minus ascent for the same size and weight that the matching drawLine
 * call uses, so changing a font size in one place without the other breaks the layout sums.
 */
internal fun wishlistPosterMetrics(): WishlistPosterMetrics {
    fun line(size: Float, bold: Boolean): Float {
        val metrics = textPaint(size, if (bold) Typeface.BOLD else Typeface.NORMAL, INK).fontMetrics
        return metrics.descent - metrics.ascent
    }

    return WishlistPosterMetrics(
        brand = line(15f, true),
        section = line(13f, false),
        name = line(36f, true),
        stats = line(15f, false),
        desc = line(13f, false),
        title = line(18f, true),
        date = line(13f, false),
        attribution = line(12f, false),
        footer = line(12f, false),
        qrCaption = line(12f, false),
    )
}

internal fun wishlistPosterBitmap(document: WishlistPosterDocument): Bitmap {
    val metrics = wishlistPosterMetrics()
    val hasDescription = document.description.isNotBlank()
    val hasCaption = !document.filterCaption.isNullOrBlank()
    val hasMap = document.map != null
    val hasQr = document.qr != null
    // Each row becomes a (hasStamp, hasPhotos) pair, which is all the height function needs per
    // row.
    val rows = document.rows.map { row -> (row.stamp != null) to row.photos.isNotEmpty() }
    val total = wishlistPosterTotalHeight(metrics, hasDescription, hasMap, rows, hasQr, hasCaption)
    val scale = wishlistPosterRenderScale(total)
    // coerceAtLeast(1) matters because createBitmap rejects a zero width or height.
    val width = (720f * scale).roundToInt().coerceAtLeast(1)
    val height = (total * scale).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // After this scale, every coordinate below is in logical poster units, not in pixels.
    canvas.scale(scale, scale)
    canvas.drawColor(PAPER)

    drawHeader(canvas, document, metrics)
    // drawHeader returns nothing, so the cursor jumps by the computed header height instead.
    var y = wishlistPosterHeaderHeight(metrics, hasDescription, hasCaption)

    document.map?.let { map ->
        drawMap(canvas, map, document.attribution, metrics, y)
        y += wishlistPosterMapBlockHeight(metrics)
    }

    // Axis markers sit at the stamp centre, or at the middle of the title line.
    val markerYs = mutableListOf<Float>()
    document.rows.forEach { row ->
        val hasStamp = row.stamp != null
        // The 12 matches drawRow's text offset, and 46 is half the 92-unit stamp card. For
        // example, a stamped row at y = 500 gets a marker at 558.
        markerYs += 12f + y + if (hasStamp) 46f else metrics.title / 2f
        drawRow(canvas, row, metrics, y)
        y += wishlistPosterRowHeight(metrics, hasStamp, row.photos.isNotEmpty())
    }
    // The axis is drawn after the loop because it needs every marker position, and it sits at x
    // 45, left of the 64-unit content column.
    drawAxis(canvas, markerYs)
    drawFooter(canvas, document, metrics, y)
    return bitmap
}

/**
 * The map spans 616 logical units. At scale 2 this gives 1232 px, while scale 3 gives 1848, which
 * is clamped to 1600.
 */
internal fun wishlistPosterMapPixelSide(renderScale: Float): Int =
    (renderScale * 616f)
        .roundToInt()
        .coerceIn(1, 1600)

internal fun wishlistPosterMarkMap(
    base: Bitmap,
    camera: TiandituCamera,
    pins: List<WishlistPosterMapPin>,
    pinPhotos: Map<String, Bitmap>,
    legs: List<WishlistPosterLeg>,
) {
    val canvas = Canvas(base)
    // Stroke widths and pin sizes are tuned for a 1080-px-wide map and scale with the actual
    // width. For example, a 1232-px base gives about 1.14.
    val scale = base.width / 1080f
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    legs.forEach { leg ->
        if (leg.points.size < 2) return@forEach
        line.color = if (leg.fallback) 0xFF9A9488.toInt() else PRIMARY
        line.strokeWidth = (if (leg.fallback) 5f else 7f) * scale
        // The Paint is reused across legs, so the dash effect must be reset to null for solid
        // legs.
        line.pathEffect = if (leg.fallback) DashPathEffect(floatArrayOf(12f * scale, 9f * scale), 0f) else null
        val path = Path()
        leg.points.forEachIndexed { index, point ->
            val (x, y) = TiandituTiles.screenPoint(
                point.longitude,
                point.latitude,
                camera,
                base.width,
                base.height,
            )
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, line)
    }

    val photoSize = 132f * scale
    // Pins are projected once and reused by both passes below. A pin gets a null photo when it has
    // no assetId or pinPhotos has no entry for it.
    val placedPins = pins.map { pin ->
        val (x, y) = TiandituTiles.screenPoint(
            pin.point.longitude,
            pin.point.latitude,
            camera,
            base.width,
            base.height,
        )
        Triple(x, y, pin.assetId?.let(pinPhotos::get))
    }
    placedPins.forEach { (x, y, photo) ->
        if (photo == null) drawWishlistOtherPin(canvas, x, y, 26f * scale, 5f * scale)
    }
    // Photo pins are drawn last so they stay above the plain pins.
    placedPins.forEach { (x, y, photo) -> if (photo != null) drawWishlistPhotoPin(canvas, photo, x, y, photoSize, photoSize) }
}

/**
 * A blank payload or a non-positive size returns null, and any encoder exception, such as content
 * too large, is caught and also yields null. Margin 0 makes the code fill the bitmap, and the
 * footer supplies the white border.
 */
internal fun wishlistPosterQr(payload: String, size: Int): Bitmap? =
    if (payload.isBlank() || size <= 0) null
    else runCatching {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
        )
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints)
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (x in 0 until size) for (y in 0 until size) bitmap.setPixel(
                x,
                y,
                if (matrix[x, y]) INK else SURFACE,
            )
        }
    }.getOrNull()

internal fun decodeWishlistPosterPhoto(
    resolver: ContentResolver,
    uri: String,
    targetWidth: Int,
    targetHeight: Int,
): Bitmap? {
    // Blank URIs and non-positive targets return null before any I/O.
    if (uri.isBlank() || targetWidth <= 0 || targetHeight <= 0) return null
    val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // The first pass decodes bounds only. Its result is ignored, and a failed open or decode
    // leaves outWidth or outHeight non-positive, which the next check turns into null.
    runCatching { resolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight)
    }
    // The stream is opened again because the bounds pass already consumed the first one.
    return runCatching { resolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, options) } }.getOrNull()
}

private fun drawHeader(canvas: Canvas, document: WishlistPosterDocument, metrics: WishlistPosterMetrics) {
    // Header text sits in a column from x 64 to 680, and each drawLine returns the top of the next
    // line.
    var y = 28f
    y = drawLine(
        canvas,
        document.brand,
        15f,
        true,
        PRIMARY,
        64f,
        y,
        616f,
        metrics.brand,
    )
    y = drawLine(
        canvas, document.section, 13f, false, INK_TERTIARY, 64f, y + 8f,
        616f, metrics.section,
    )
    y = drawLine(
        canvas, document.name, 36f, true, INK, 64f, y + 8f,
        616f, metrics.name,
    )
    document.filterCaption?.takeIf { it.isNotBlank() }?.let { caption ->
        y = drawLine(
            canvas, caption, 13f, false, INK_SECONDARY, 64f, y + 10f,
            616f, metrics.desc,
        )
    }
    // A description adds 8 units after itself, while its absence leaves a 10-unit gap before the
    // stats.
    y = if (document.description.isNotBlank()) {
        drawLine(
            canvas, document.description, 13f, false, INK_SECONDARY, 64f, y,
            616f, metrics.desc,
        ) + 8f
    } else y + 10f
    drawLine(
        canvas, document.stats, 15f, false, INK_SECONDARY, 64f, y,
        616f, metrics.stats,
    )
}

private fun drawMap(
    canvas: Canvas,
    map: Bitmap,
    attribution: String?,
    metrics: WishlistPosterMetrics,
    top: Float,
) {
    val mapTop = top + 22f
    // This is a 616-unit square starting 22 units below the block top, clipped to 14-unit rounded
    // corners so drawCover's overflow is hidden.
    val rect = RectF(64f, mapTop, 680f, 616f + mapTop)
    val path = Path().apply { addRoundRect(rect, 14f, 14f, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(path)
    drawCover(canvas, map, rect)
    canvas.restore()
    canvas.drawRoundRect(rect, 14f, 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = STROKE; style = Paint.Style.STROKE; strokeWidth = 1f
    })
    // The attribution is right-aligned across the map's width, 6 units below the map.
    drawLine(canvas, attribution, 12f, false, INK_TERTIARY, rect.left, rect.bottom + 6f, rect.width(), metrics.attribution, alignRight = true)
}

private fun drawRow(canvas: Canvas, row: WishlistPosterDrawnRow, metrics: WishlistPosterMetrics, top: Float) {
    val textTop = top + 12f
    val stamp = row.stamp
    // A stamped row always ends its text at the 92-unit card bottom. Otherwise the bottom is title
    // plus 4 plus date.
    val textBottom = if (stamp != null) {
        drawStamp(canvas, row, stamp, metrics, top)
        textTop + 92f
    } else {
        val textY = drawLine(
            canvas, row.title, 18f, true, INK, 64f, textTop,
            616f, metrics.title,
        ) + 4f
        drawLine(
            canvas, row.dateText, 13f, false, INK_SECONDARY, 64f, textY,
            616f, metrics.date,
        )
    }
    if (row.photos.isNotEmpty()) {
        val photoTop = textBottom + 10f
        val width = wishlistPosterPhotoWidth(row.photos.size)
        row.photos.forEachIndexed { index, photo ->
            val left = index * (6f + width) + 64f
            val rect = RectF(left, photoTop, left + width, 200f + photoTop)
            val path = Path().apply { addRoundRect(rect, 8f, 8f, Path.Direction.CW) }
            canvas.save()
            canvas.clipPath(path)
            drawCover(canvas, photo, rect)
            canvas.restore()
        }
    }
}

private fun drawStamp(canvas: Canvas, row: WishlistPosterDrawnRow, points: List<WishlistPosterPoint>, metrics: WishlistPosterMetrics, top: Float) {
    val y = top + 12f
    val rect = RectF(64f, y, 680f, 92f + y)
    canvas.drawRoundRect(rect, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SURFACE })
    canvas.drawRoundRect(rect, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = STROKE; style = Paint.Style.STROKE; strokeWidth = 1f })
    // The card is 616 wide, minus 28 of side padding, a 64 stamp and a 10 gap, which leaves 514
    // for text.
    val textWidth = rect.width() - 28f - 64f - 10f
    val textY = drawLine(
        canvas, row.title, 18f, true, INK, rect.left + 14f, rect.top + 14f,
        textWidth, metrics.title,
    )
    drawLine(
        canvas, row.dateText, 13f, false, INK_SECONDARY, rect.left + 14f, textY + 4f,
        textWidth, metrics.date,
    )
    val stampRect = WishlistPosterRect(
        left = rect.right - 14f - 64f,
        top = rect.top + (rect.height() - 64f) / 2f,
        width = 64f,
        height = 64f,
    )
    // The square is inset by the 2.5 dot radius so the dot circles stay inside the stamp area.
    val dots = wishlistPosterStampDots(points, WishlistPosterRect(
        stampRect.left + 2.5f,
        stampRect.top + 2.5f,
        stampRect.width - 5f,
        stampRect.height - 5f,
    ))
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PRIMARY }
    dots.forEach { (x, y) -> canvas.drawCircle(x, y, 2.5f, dot) }
}

private fun drawAxis(canvas: Canvas, markers: List<Float>) {
    // With no markers nothing is drawn. A single marker gives a zero-length line plus one dot.
    val top = markers.firstOrNull() ?: return
    val bottom = markers.lastOrNull() ?: return
    canvas.drawLine(45f, top, 45f, bottom, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = STROKE; strokeWidth = 2f
    })
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PRIMARY }
    markers.forEach { y -> canvas.drawCircle(48.5f, y, 4.5f, dot) }
}

private fun drawFooter(canvas: Canvas, document: WishlistPosterDocument, metrics: WishlistPosterMetrics, top: Float) {
    // With a QR code, its caption sits above an 88-unit box at the right edge, the code is inset 8
    // inside it, and the footer text is vertically centred on the box.
    document.qr?.let { qr ->
        val captionTop = top + 18f
        val y = metrics.qrCaption + captionTop + 8f
        val rect = RectF(592f, y, 680f, y + 88f)
        canvas.drawRoundRect(rect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SURFACE })
        canvas.drawBitmap(
            qr,
            null,
            RectF(rect.left + 8f, rect.top + 8f, rect.right - 8f, rect.bottom - 8f),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        val caption = document.qrCaption ?: ""
        if (caption.isNotEmpty()) {
            drawLine(
                canvas, caption, 12f, false, INK_SECONDARY, 592f, captionTop,
                88f, metrics.qrCaption, alignCenter = true,
            )
        }
        // The footer runs from x 40 to 12 units short of the QR box, and the width is never
        // negative.
        val footerWidth = maxOf(
            0f,
            rect.left - 40f - 12f,
        )
        drawLine(
            canvas,
            document.footer,
            12f,
            false,
            INK_TERTIARY,
            40f,
            rect.centerY() - metrics.footer / 2f,
            footerWidth,
            metrics.footer,
        )
        return
    }
    // Without a QR code, the footer takes the full 640-unit width from x 40.
    drawLine(
        canvas, document.footer, 12f, false, INK_TERTIARY, 40f, top + 18f,
        640f, metrics.footer,
    )
}

private fun drawCover(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
    if (bitmap.width <= 0 || bitmap.height <= 0) return
    // Taking the larger ratio makes the image cover the whole rect (centre-crop), and callers clip
    // the overflow. For example, 400×300 into 616×616 gives scale 2.053 and a width of about 821,
    // so the sides spill out.
    val scale = maxOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
    val width = bitmap.width * scale
    val height = bitmap.height * scale
    canvas.drawBitmap(
        bitmap,
        null,
        RectF(rect.centerX() - width / 2f, rect.centerY() - height / 2f, rect.centerX() + width / 2f, rect.centerY() + height / 2f),
        Paint(Paint.FILTER_BITMAP_FLAG),
    )
}

private fun drawLine(
    canvas: Canvas,
    text: String?,
    size: Float,
    bold: Boolean,
    color: Int,
    x: Float,
    y: Float,
    width: Float,
    lineHeight: Float,
    alignRight: Boolean = false,
    alignCenter: Boolean = false,
): Float {
    // A zero width still advances the cursor but draws nothing, which covers a collapsed footer
    // width.
    if (width <= 0f) return y + lineHeight
    val paint = textPaint(size, if (bold) Typeface.BOLD else Typeface.NORMAL, color)
    // Text is cut to one line, ending in an ellipsis if it is wider than width, and alignment uses
    // the measured width of the cut text.
    val value = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString()
    val textWidth = paint.measureText(value)
    val drawX = when {
        alignCenter -> x + (width - textWidth) / 2f
        alignRight -> x + width - textWidth
        else -> x
    }
    // y is the top of the line, and ascent is negative, so subtracting it moves the baseline below
    // y.
    canvas.drawText(value, drawX, y - paint.ascent(), paint)
    return y + lineHeight
}

private fun textPaint(size: Float, style: Int, color: Int): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    typeface = Typeface.create(Typeface.DEFAULT, style)
    this.color = color
}

/**
 * This doubles the sample size while both halved dimensions still meet the target. For example,
 * 4000×3000 with a 616×616 target becomes 2, then 4 (1000×750), and stops because 500 < 616, so it
 * returns 4.
 */
private fun sampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
    var value = 1
    while (width / (value * 2) >= targetWidth && height / (value * 2) >= targetHeight) value *= 2
    return value
}
