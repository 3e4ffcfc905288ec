/*
 * Renders a square social poster from a wishlist map. wishlistMomentsMarkMap draws route legs,
 * plain pins, photo pins and number badges in place onto a map bitmap, projecting coordinates with
 * TiandituTiles.screenPoint. Because it draws in place, marks appear on the poster only if the
 * bitmap is marked before being passed as map to wishlistMomentsBitmap. wishlistMomentsBitmap
 * builds a new 1080 by 1080 image: the center-cropped map, dark gradient scrims, header lines
 * stacked downward, footer lines stacked upward and an optional framed QR code.
 * wishlistMomentsTiles cuts a square image into nine tiles, and the private helpers share text
 * measuring and center-crop logic.
 */
package com.sysatra.feature.wishlist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils

import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituTiles
import com.sysatra.feature.wishlist.domain.WishlistMomentsPin
import com.sysatra.feature.wishlist.domain.WishlistPosterLeg
import com.sysatra.feature.wishlist.domain.wishlistMomentsPinDiameter
import com.sysatra.feature.wishlist.domain.wishlistMomentsTileOrigins
import com.sysatra.feature.wishlist.domain.wishlistMomentsTileSide

/**
 * Uses the same projection as the leg points, so routes and pins line up on the same pixels.
 */
private fun point(pin: WishlistMomentsPin, camera: TiandituCamera, base: Bitmap): Pair<Float, Float> =
    TiandituTiles.screenPoint(
        pin.longitude, pin.latitude, camera, base.width, base.height,
    )

/**
 * Draws in layers, each covering the last: legs first, then plain dots, then photo pins with their
 * badges, then badges of plain pins.
 */
fun wishlistMomentsMarkMap(
    base: Bitmap,
    camera: TiandituCamera,
    photoPins: List<WishlistMomentsPin>,
    otherPins: List<WishlistMomentsPin>,
    photos: Map<String, Bitmap>,
    legs: List<WishlistPosterLeg>,
) {
    val canvas = Canvas(base)
    val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    legs.forEach { leg ->
        if (leg.points.size < 2) return@forEach
        routePaint.color = if (leg.fallback) FALLBACK else PRIMARY
        routePaint.strokeWidth = if (leg.fallback) 5f else 7f
        // The paint is reused across legs, so the path effect is reset to null explicitly;
        // otherwise a dash from an earlier fallback leg would carry over to solid legs.
        routePaint.pathEffect = if (leg.fallback) {
            DashPathEffect(floatArrayOf(12f, 9f), 0f)
        } else {
            null
        }
        val path = Path()
        leg.points.forEachIndexed { index, point ->
            val (x, y) = TiandituTiles.screenPoint(
                point.longitude, point.latitude, camera, base.width, base.height,
            )
            // The first point starts the path and each later point adds a straight segment.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, routePaint)
    }

    val otherFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PRIMARY
        style = Paint.Style.FILL
    }
    val otherStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = WHITE
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }
    otherPins.forEach { pin ->
        val (x, y) = point(pin, camera, base)
        // Fill and white stroke share the 13px radius, and the stroke is centered on the edge, so
        // the ring spans radius 10.5 to 15.5.
        canvas.drawCircle(x, y, 13f, otherFill)
        canvas.drawCircle(x, y, 13f, otherStroke)
    }

    // Positions are computed once, so the diameter helper sees all photo pins and the loop reuses
    // them by index.
    val points = photoPins.map { point(it, camera, base) }
    // Every photo pin shares one diameter computed from all positions. 132f is passed again below
    // as the reference for scaling shadow and stroke.
    val pinOuter = wishlistMomentsPinDiameter(points, 132f, 48f)
    photoPins.forEachIndexed { index, pin ->
        val (x, y) = points[index]
        val photo = pin.assetId?.let(photos::get)
        // A photo pin whose assetId is null or has no loaded bitmap gets no circle, only its
        // badge, which then centers on the point.
        if (photo != null) {
            drawWishlistPhotoPin(canvas, photo, x, y, pinOuter, 132f)
        }
        pin.number?.let { drawBadge(canvas, it, x, y, pinOuter, photo != null) }
    }
    // Runs as a second pass so plain-pin badges sit above every photo pin. The 23px-radius badge
    // covers the 13px dot, and 26f is ignored when onPhoto is false.
    otherPins.forEach { pin ->
        val number = pin.number ?: return@forEach
        val (x, y) = point(pin, camera, base)
        drawBadge(canvas, number, x, y, 26f, false)
    }
}

fun wishlistMomentsBitmap(
    copy: WishlistMomentsCopy,
    map: Bitmap?,
    qr: Bitmap?,
): Bitmap {
    val size = 1080
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(PAPER)
    map?.let { drawCover(canvas, it, RectF(0f, 0f, size.toFloat(), size.toFloat())) }

    // The top band from 0 to 320 fades from 62% black to clear, and the bottom band from 760 to
    // 1080 fades from clear to 66% black, keeping white text readable over the map.
    drawScrim(canvas, 0f, 320f, .62f, 0f)
    drawScrim(canvas, 760f, size.toFloat(), 0f, .66f)

    // Header lines stack downward: each drawLine returns the next top, and a 6px gap is added.
    var y = 72f
    val contentWidth = size - 128f
    val left = 64f
    y = drawLine(
        canvas,
        copy.title,
        56f,
        true,
        WHITE,
        left,
        y,
        contentWidth,
    ) + 6f
    y = drawLine(
        canvas,
        copy.subtitle,
        30f,
        false,
        0xE0FFFFFF.toInt(),
        left,
        y,
        contentWidth,
    ) + 6f
    copy.filterCaption?.takeIf { it.isNotBlank() }?.let {
        y = drawLine(
            canvas,
            it,
            30f,
            false,
            WHITE,
            left,
            y,
            contentWidth,
        ) + 6f
    }
    // The return value is ignored because nothing follows it in the header.
    if (map == null) {
        drawLine(
            canvas,
            copy.unavailable,
            30f,
            false,
            0xBFFFFFFF.toInt(),
            left,
            y,
            contentWidth,
        )
    }

    // With a QR code the width drops from 952 to 760, so footer text ends at x 824, before the QR
    // box at 848.
    val footerWidth = contentWidth - if (qr == null) 0f else 192f
    // Footer lines stack upward from 1036. Each line subtracts its height before drawing, so from
    // bottom to top the order is attribution (only with a map), footer, note.
    var footerY = 1036f
    if (map != null) {
        footerY -= lineHeight(20f, false)
        drawLine(
            canvas,
            copy.attribution,
            20f,
            false,
            0x99FFFFFF.toInt(),
            left,
            footerY,
            footerWidth,
        )
    }
    footerY -= lineHeight(26f, true) + 6f
    drawLine(canvas, copy.footer, 26f, true, WHITE, left, footerY, footerWidth)
    copy.note?.takeIf { it.isNotBlank() }?.let { note ->
        footerY -= lineHeight(24f, false) + 4f
        drawLine(canvas, note, 24f, false, 0xD1FFFFFF.toInt(), left, footerY, footerWidth)
    }

    qr?.let {
        // A 168px white box sits 64px from the right and bottom edges. The QR code is scaled into
        // its 144px interior, inset 12px on each side.
        val qrBox = RectF(848f, 848f, 1016f, 1016f)
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE }
        canvas.drawRoundRect(qrBox, 12f, 12f, frame)
        canvas.drawBitmap(
            it,
            null,
            RectF(qrBox.left + 12f, qrBox.top + 12f, qrBox.right - 12f, qrBox.bottom - 12f),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        // The caption is centered over the box width, with its block ending 8px above the box top.
        copy.qrCaption?.takeIf { caption -> caption.isNotEmpty() }?.let { caption ->
            val captionHeight = lineHeight(22f, false)
            drawLine(
                canvas,
                caption,
                22f,
                false,
                0xE6FFFFFF.toInt(),
                qrBox.left,
                qrBox.top - captionHeight - 8f,
                qrBox.width(),
                centered = true,
            )
        }
    }

    return bitmap
}

/**
 * Returns an empty list unless the source is square, the helper yields exactly nine origins and
 * side is positive. Each tile draws the source shifted by minus its origin, so the region at (x,
 * y) lands at (0, 0) and the tile bounds clip the rest.
 */
fun wishlistMomentsTiles(source: Bitmap): List<Bitmap> {
    val origins = wishlistMomentsTileOrigins(source.width)
    val side = wishlistMomentsTileSide(source.width)
    if (source.width != source.height || origins.size != 9 || side <= 0) {
        return emptyList()
    }
    return origins.map { (x, y) ->
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).drawBitmap(source, -x.toFloat(), -y.toFloat(), null)
        }
    }
}

/**
 * Same look as the plain dots in wishlistMomentsMarkMap, but the diameter and stroke width are
 * parameters.
 */
fun drawWishlistOtherPin(canvas: Canvas, x: Float, y: Float, diameter: Float, strokeWidth: Float) {
    val r = diameter / 2f
    canvas.drawCircle(x, y, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PRIMARY })
    canvas.drawCircle(
        x,
        y,
        r,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        },
    )
}

/**
 * 原生画布绘制圆形照片大头针；[preferredDiameter] 用于把阴影/描边按相对比例缩放。
 */
fun drawWishlistPhotoPin(
    canvas: Canvas,
    photo: Bitmap?,
    x: Float,
    y: Float,
    diameter: Float,
    preferredDiameter: Float,
) {
    val radius = diameter / 2f
    val photoRect = RectF(x - radius, y - radius, x + radius, y + radius)
    // For example, diameter 66 with preferredDiameter 132 gives 0.5, so the shadow blur is 6, its
    // offset 3 and the stroke 4. A non-positive preferredDiameter falls back to 1, avoiding
    // division by zero.
    val scale = if (preferredDiameter > 0f) {
        diameter / preferredDiameter
    } else {
        1f
    }

    // The shadowed circle is drawn first; the photo later covers it, so only the shadow beyond the
    // edge stays visible.
    canvas.drawCircle(
        x,
        y,
        radius,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x59C4774A
            setShadowLayer(
                12f * scale,
                0f,
                6f * scale,
                0x59000000,
            )
        },
    )

    // save, clip and restore confine the center-cropped photo to the circle without clipping
    // anything drawn afterwards.
    val clip = Path().apply { addCircle(x, y, radius, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(clip)
    if (photo != null) {
        drawCover(canvas, photo, photoRect)
    } else {
        canvas.drawCircle(x, y, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PRIMARY })
    }
    canvas.restore()
    // The ring radius is inset by half the stroke so it lies inside the pin edge; at diameter 132
    // it spans radius 58 to 66.
    val strokeWidth = 8f * scale
    canvas.drawCircle(
        x,
        y,
        radius - strokeWidth / 2f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        },
    )
}

/**
 * With onPhoto, the badge center moves to the pin's lower right by pinOuter/2 − 4.6 on each axis;
 * pinOuter 132 gives an offset of 61.4.
 */
private fun drawBadge(
    canvas: Canvas,
    number: Int,
    px: Float,
    py: Float,
    pinOuter: Float,
    onPhoto: Boolean,
) {
    val diameter = 46f
    val inset = 4.6f
    val x = if (onPhoto) px + pinOuter / 2f - inset else px
    val y = if (onPhoto) py + pinOuter / 2f - inset else py
    canvas.drawCircle(x, y, diameter / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE })
    // A radius of 21.25 with a 3.5 stroke puts the ring's outer edge exactly at 23, the white
    // disc's radius.
    canvas.drawCircle(
        x,
        y,
        23f - 1.75f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PRIMARY
            style = Paint.Style.STROKE
            strokeWidth = 3.5f
        },
    )
    val text = number.toString()
    val paint = textPaint(23f, true, PRIMARY)
    // Text is centered horizontally by half its measured width. Because ascent is negative,
    // subtracting (ascent + descent)/2 centers the glyph box vertically on y.
    canvas.drawText(
        text,
        x - paint.measureText(text) / 2f,
        y - (paint.ascent() + paint.descent()) / 2f,
        paint,
    )
}

/**
 * Draws a full-width black gradient whose alpha runs from start at top to end at bottom, clamped
 * outside that band.
 */
private fun drawScrim(
    canvas: Canvas,
    top: Float,
    bottom: Float,
    start: Float,
    end: Float,
) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            540f,
            top,
            540f,
            bottom,
            alphaColor(start),
            alphaColor(end),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawRect(0f, top, 1080f, bottom, paint)
}

/**
 * Alpha is clamped to 0 to 1, scaled to 0 to 255 and shifted into the alpha byte with zero RGB:
 * .62 becomes 158, giving 0x9E000000.
 */
private fun alphaColor(alpha: Float): Int = (alpha.coerceIn(0f, 1f) * 255).toInt() shl 24

/**
 * Scales by the larger ratio so the bitmap covers the rect and overflows on one axis. For example,
 * 2000x1000 into a 1080 square gives scale 1.08, size 2160x1080 and left −540. Zero-sized bitmaps
 * return early, avoiding division by zero.
 */
private fun drawCover(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
    if (bitmap.width <= 0 || bitmap.height <= 0) return
    val scale = maxOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
    val width = bitmap.width * scale
    val height = bitmap.height * scale
    val destination = RectF(
        rect.centerX() - width / 2f,
        rect.centerY() - height / 2f,
        rect.centerX() + width / 2f,
        rect.centerY() + height / 2f,
    )
    canvas.drawBitmap(bitmap, null, destination, Paint(Paint.FILTER_BITMAP_FLAG))
}

/** @return y coordinate after the line block (top of next line). */
private fun drawLine(
    canvas: Canvas,
    text: String,
    size: Float,
    bold: Boolean,
    color: Int,
    x: Float,
    y: Float,
    width: Float,
    centered: Boolean = false,
): Float {
    val paint = textPaint(size, bold, color)
    // Text is kept to one line and truncated with an ellipsis at the end; there is no wrapping.
    val value = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString()
    val valueWidth = paint.measureText(value)
    val drawX = if (centered) x + (width - valueWidth) / 2f else x
    // y is the top of the line, so the baseline sits at y − ascent.
    canvas.drawText(value, drawX, y - paint.ascent(), paint)
    return y + lineHeight(size, bold)
}

/**
 * Height is descent − ascent for the size and weight, excluding leading; the color has no effect.
 */
private fun lineHeight(size: Float, bold: Boolean): Float {
    val paint = textPaint(size, bold, WHITE)
    val metrics = paint.fontMetrics
    return metrics.descent - metrics.ascent
}

private fun textPaint(size: Float, bold: Boolean, color: Int): TextPaint =
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        this.color = color
    }

private const val PAPER = 0xFFFBF8F4.toInt()
private const val PRIMARY = 0xFFC4774A.toInt()
private const val FALLBACK = 0xFF9A9488.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()
