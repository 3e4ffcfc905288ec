package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.util.Log
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * Loads OpenCV's natives once and converts between [Bitmap] and [Mat]. Mats made from bitmaps are
 * RGBA (CV_8UC4); [matToBitmap] takes 8-bit RGBA, RGB or gray.
 */
object ScanOpenCv {
    private const val TAG = "ScanOpenCv"

    @Volatile
    private var loaded: Boolean? = null

    /** False when the natives can't load; callers then fall back to their non-OpenCV path. */
    fun ensureLoaded(): Boolean {
        loaded?.let { return it }
        synchronized(this) {
            loaded?.let { return it }
            val ok = runCatching { nu.pattern.OpenCV.loadLocally() }
                .onFailure { Log.w(TAG, "OpenCV load failed", it) }
                .isSuccess
            loaded = ok
            return ok
        }
    }

    fun bitmapToMat(bitmap: Bitmap): Mat {
        val width = bitmap.width
        val height = bitmap.height
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val rgba = ByteArray(argb.size * 4)
        for (i in argb.indices) {
            val p = argb[i]
            rgba[i * 4] = (p shr 16).toByte()
            rgba[i * 4 + 1] = (p shr 8).toByte()
            rgba[i * 4 + 2] = p.toByte()
            rgba[i * 4 + 3] = (p ushr 24).toByte()
        }
        val mat = Mat(height, width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
        return mat
    }

    /** A new mutable ARGB_8888 bitmap; [mat] is left as it is. */
    fun matToBitmap(mat: Mat): Bitmap {
        val rgba = Mat()
        when (mat.channels()) {
            4 -> mat.copyTo(rgba)
            3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            else -> throw IllegalArgumentException("unsupported channel count ${mat.channels()}")
        }
        val width = rgba.cols()
        val height = rgba.rows()
        val bytes = ByteArray(width * height * 4)
        rgba.get(0, 0, bytes)
        rgba.release()
        val argb = IntArray(width * height) { i ->
            val r = bytes[i * 4].toInt() and 0xFF
            val g = bytes[i * 4 + 1].toInt() and 0xFF
            val b = bytes[i * 4 + 2].toInt() and 0xFF
            val a = bytes[i * 4 + 3].toInt() and 0xFF
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(argb, 0, width, 0, 0, width, height)
        return bitmap
    }
}
