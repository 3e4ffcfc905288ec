/*
 * Builds the square cover bitmap for a WeChat wishlist share, plus a small pin thumbnail.
 * wishlistWeChatCover first tries a downloaded cover, then a stitched Tianditu map with one pin
 * per place and the names and badge painted over it, and finally a solid-color card with the
 * badge. Layout sizes are written in 256-unit design terms and multiplied by width / COVER_DESIGN,
 * which is 2.5 on the 640-pixel cover. A failed download, an empty point list or a failed stitch
 * each pass the choice to the next fallback.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.map.TiandituClient
import com.sysatra.feature.map.TiandituKey
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituTiles
import com.sysatra.feature.wishlist.domain.wishlistShareCardMapPoints
import com.sysatra.feature.wishlist.domain.wishlistShareCardPlaceNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun wishlistWeChatCover(
    context: Context,
    coverUrl: String?,
    places: List<WishlistPlaceDto>,
    badge: String,
): Bitmap? {
    // A null URL becomes empty and fails the "http" check, which https URLs also pass, so the
    // download is skipped.
    val remote = coverUrl?.trim().orEmpty()
    if (remote.startsWith("http")) {
        // The blocking read runs on the IO dispatcher, and runCatching turns any thrown exception
        // into null so the map fallback is tried.
        val loaded = withContext(Dispatchers.IO) { runCatching { decodeCover(remote) }.getOrNull() }
        if (loaded != null) return loaded
    }
    val map = loadShareCardMap(context, places)
    if (map != null) {
        // The overlay is painted onto the stitched map in place, so that same bitmap is returned.
        paintWishlistShareCardMap(map, wishlistShareCardPlaceNames(places.map { it.displayName }), badge)
        return map
    }
    return wishlistWeChatFallbackCover(badge)
}

private suspend fun loadShareCardMap(context: Context, places: List<WishlistPlaceDto>): Bitmap? {
    val points = wishlistShareCardMapPoints(places).map { (lng, lat) -> TiandituPoint(lng, lat) }
    if (points.isEmpty()) return null
    // fitContent picks a camera that frames the points in a 640×640 view; a null from it or from
    // stitch means no map cover.
    val camera = TiandituTiles.fitContent(points, WISHLIST_WECHAT_COVER_SIDE, WISHLIST_WECHAT_COVER_SIDE) ?: return null
    val key = TiandituKey.from(context)
    val bitmap = TiandituClient.stitch(key, camera, WISHLIST_WECHAT_COVER_SIDE, WISHLIST_WECHAT_COVER_SIDE) ?: return null
    val side = WISHLIST_WECHAT_COVER_SIDE
    val canvas = Canvas(bitmap)
    // 640 / 256f gives 2.5, so the 12-unit pin becomes a 15 px radius with a 6.25 px white
    // outline.
    val scale = side / COVER_DESIGN
    val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PIN }
    val pinStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * scale
    }
    val pinRadius = 12f * scale / 2f
    points.forEach { point ->
        val (px, py) = TiandituTiles.screenPoint(point.longitude, point.latitude, camera, side, side)
        canvas.drawCircle(px, py, pinRadius, pin)
        canvas.drawCircle(px, py, pinRadius, pinStroke)
    }
    return bitmap
}

/** 在已有底图上叠加地名与角标。 */
fun paintWishlistShareCardMap(bitmap: Bitmap, placeNames: List<String>, badge: String) {
    val canvas = Canvas(bitmap)
    val scale = bitmap.width / COVER_DESIGN
    val lines = wishlistShareCardPlaceNames(placeNames)
    if (lines.isNotEmpty()) {
        val rowH = 28f * scale
        val listH = rowH * lines.size
        val pad = 10f * scale
        val top = 64f * scale
        // The panel starts at 64 units, 8 above the first row at 72, and ends one pad below the
        // last row; each row is 70 px at scale 2.5.
        val bg = RectF(pad, top, bitmap.width - pad, top + listH + pad)
        canvas.drawRoundRect(bg, pad, pad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x61000000 })
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFBF8F4.toInt()
            textSize = 17f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(2f * scale, 0f, scale, 0x73000000)
        }
        val inset = 16f * scale
        var lineTop = 72f * scale
        val maxW = bitmap.width - inset * 2f
        lines.forEach { name ->
            val centerY = lineTop + (rowH - (textPaint.fontMetrics.bottom - textPaint.fontMetrics.top)) / 2f - textPaint.fontMetrics.top
            // Names wider than the width minus both 16-unit insets are cut with an ellipsis at the
            // end.
            canvas.drawText(ellipsize(name, textPaint, maxW), inset, centerY, textPaint)
            lineTop += rowH
        }
    }
    // The bottom 72 units (180 px on the cover) get a vertical gradient that is transparent at
    // bandTop and darkens toward the bottom edge.
    val bandH = 72f * scale
    val bandTop = bitmap.height - bandH
    canvas.drawRect(
        0f,
        bandTop,
        bitmap.width.toFloat(),
        bitmap.height.toFloat(),
        Paint().apply {
            shader = LinearGradient(
                0f,
                bandTop,
                0f,
                bitmap.height.toFloat(),
                Color.TRANSPARENT,
                0x8C000000.toInt(),
                Shader.TileMode.CLAMP,
            )
        },
    )
    val badgeText = badge.trim()
    if (badgeText.isNotEmpty()) {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 14f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val inset = 16f * scale
        val lineH = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
        // The baseline sits one inset plus the descent above the bottom edge, but never above
        // bandTop plus one line height, which keeps the badge inside the band.
        val textY =
            (bitmap.height - inset - textPaint.fontMetrics.descent).coerceAtLeast(bandTop + lineH)
        canvas.drawText(ellipsize(badgeText, textPaint, bitmap.width - inset * 2f), inset, textY, textPaint)
    }
}

private fun ellipsize(text: String, paint: TextPaint, maxWidth: Float): String =
    TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString()

private fun decodeCover(url: String): Bitmap? {
    // Connect and read are each capped at 10 seconds; exceptions reach the caller's runCatching.
    val connection = URL(url).openConnection().apply {
        connectTimeout = COVER_TIMEOUT_MS
        readTimeout = COVER_TIMEOUT_MS
    }
    val bytes = connection.getInputStream().use { it.readBytes() }
    val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    if (raw.width == WISHLIST_WECHAT_COVER_SIDE && raw.height == WISHLIST_WECHAT_COVER_SIDE) return raw
    // Any other size is stretched to 640×640 without keeping the aspect ratio; the original is
    // recycled only when a distinct bitmap comes back.
    val scaled = Bitmap.createScaledBitmap(raw, WISHLIST_WECHAT_COVER_SIDE, WISHLIST_WECHAT_COVER_SIDE, true)
    if (scaled !== raw) raw.recycle()
    return scaled
}

/** 兜底：纯色底加角标的封面。 */
fun wishlistWeChatFallbackCover(badge: String): Bitmap {
    // Places are not used here: the 640×640 square gets a solid fill, and the trimmed badge is
    // drawn at a fixed pixel position and size, without design scaling.
    val side = WISHLIST_WECHAT_COVER_SIDE
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.parseColor("#C4774A"))
    val label = badge.trim()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 70f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    if (label.isNotEmpty()) {
        canvas.drawText(label, 40f, 616f, paint)
    }
    return bitmap
}

/**
 * 卡片缩略图（120×120）：橙色圆角底上的白色定位图钉。
 */
fun wishlistWeChatPlaceThumb(): Bitmap {
    // Draws a round head and a triangle pointing down to y 98, then punches a smaller circle in
    // the background color into the head, so the hole has to be drawn last.
    val size = 120
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.parseColor("#FF9F0A")
    canvas.drawRoundRect(0f, 0f, size.toFloat(), size.toFloat(), 20f, 20f, paint)
    paint.color = Color.WHITE
    canvas.drawCircle(60f, 46f, 16f, paint)
    val path = Path().apply {
        moveTo(60f, 98f)
        lineTo(44f, 54f)
        lineTo(76f, 54f)
        close()
    }
    canvas.drawPath(path, paint)
    paint.color = Color.parseColor("#FF9F0A")
    canvas.drawCircle(60f, 46f, 7f, paint)
    return bitmap
}

const val WISHLIST_WECHAT_COVER_SIDE = 640

const val WISHLIST_WECHAT_DESCRIPTION_MAX_BYTES = 1024

const val WISHLIST_WECHAT_TITLE_MAX_BYTES = 512

/**
 * Layout units are written for this width, and each size is multiplied by the real width divided
 * by it.
 */
private const val COVER_DESIGN = 256f

private const val COVER_TIMEOUT_MS = 10_000

private const val PIN = 0xFFC4774A.toInt()
