package com.sysatra.feature.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.roundToInt

/**
 * Home-screen widget photo decode — always targets a small box for its
 * logical pixel size.
 */
object WidgetThumbDecode {

    const val displayMaxPxFloor = 240

    /**
     * Long edges are clamped into 240..1146, so 2000 becomes 1146 and 100 becomes 240.
     */
    val displayMaxPxCap: Int = 1146

    /** Clamps the widget's long edge into the allowed decode range. */
    fun coerceDisplayMaxPx(widgetLongEdgePx: Int): Int =
        widgetLongEdgePx.coerceIn(displayMaxPxFloor, displayMaxPxCap)

    /** Power-of-two shrink factor: largest sample where decoded longest edge >= [maxPx]. */
    fun sampleSize(width: Int, height: Int, maxPx: Int): Int {
        // With maxPx at 0 or below, the loop condition would never fail.
        if (maxPx <= 0) return 1
        val edge = maxOf(width, height)
        var sample = 1
        // Doubles while the halved edge still reaches maxPx, so the decoded long edge stays at
        // least maxPx. For example, edge 4000 with maxPx 1000 gives 4, which decodes to 1000 px.
        while (edge / (sample * 2) >= maxPx) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    fun decodeSampled(file: File, maxPx: Int): Bitmap? {
        if (!file.exists() || file.length() <= 0 || maxPx <= 0) return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPx)
            inPreferredConfig = Bitmap.Config.RGB_565
        }

        val decoded = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
        return scaleToMaxPx(decoded, maxPx)
    }

    /** Downscale in memory if sample factor still leaves the long edge above [maxPx]. */
    fun scaleToMaxPx(source: Bitmap, maxPx: Int): Bitmap {
        if (maxPx <= 0) return source
        val longEdge = maxOf(source.width, source.height)
        if (longEdge <= maxPx) return source

        // For example, 1500x1000 with maxPx 1146 scales by 0.764 to 1146x764.
        val scale = maxPx.toFloat() / longEdge.toFloat()
        val outW = (source.width * scale).roundToInt().coerceAtLeast(1)
        val outH = (source.height * scale).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, outW, outH, true)
        // The source is recycled once a new bitmap replaces it, so callers must use only the
        // returned bitmap.
        if (scaled != source && !source.isRecycled) source.recycle()
        return scaled
    }
}
