/*
 * Turns a photographed page into a straightened scan bitmap of capped size, wrapped in a
 * ScanArtifact for the build methods. renderScanMasterBitmap clamps the corners first. When the
 * caller marks the input as already rectified and the quad is nearly axis-aligned, it crops.
 * Otherwise it warps the quad (OpenCV when ScanOpenCv loads, else a Canvas matrix), falling back
 * to a bounding-box crop if the warp throws. It then caps the long edge at ScanMasterSpec's limit
 * and optionally sharpens luminance. The object holds no mutable state, and every OpenCV path
 * checks ScanOpenCv.ensureLoaded on each call.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object ScanImageProcessor {
    private const val TAG = "ScanPipeline"

    /**
     * Warps the page region described by [pageQuad] out of [pageImage], falling back to an
     * axis-aligned crop when the perspective correction fails.
     */
    fun extractCandidateFromPage(pageImage: Bitmap, pageQuad: NormalizedQuad): Bitmap {
        // The same clamped quad feeds both the warp and the fallback crop.
        val page = pageQuad.clamped()
        // runCatching turns any exception from the warp, OpenCV errors included, into the
        // bounding-box crop, so this call yields a bitmap unless the crop itself fails.
        return runCatching { perspectiveCorrect(pageImage, page, stageTag = "extractPage") }
            .getOrElse { cropNormalizedRect(pageImage, page) }
    }

    fun buildBatchScanMaster(
        pageImage: Bitmap,
        pageQuad: NormalizedQuad,
        insetCorners: NormalizedQuad,
        sourceFrameCount: Int
    ): ScanArtifact {
        val extracted = extractCandidateFromPage(pageImage, pageQuad)
        // The page is warped once here, so insetCorners are taken relative to the extracted page,
        // and an inset that is nearly axis-aligned is only cropped; no sharpening is applied.
        return buildScanMaster(extracted, insetCorners, sourceFrameCount, alreadyRectified = true, sharpen = false)
    }

    /**
     * Returns only the bitmap, with no UUID or artifact; sharpen defaults to the opposite of
     * alreadyRectified, unlike buildScanMaster's default of true.
     */
    fun previewScanMaster(
        source: Bitmap,
        corners: NormalizedQuad,
        sourceFrameCount: Int,
        alreadyRectified: Boolean = false,
        sharpen: Boolean = !alreadyRectified
    ): Bitmap {
        return renderScanMasterBitmap(source, corners, sourceFrameCount, alreadyRectified, sharpen)
    }

    fun buildScanMaster(
        source: Bitmap,
        corners: NormalizedQuad,
        sourceFrameCount: Int,
        alreadyRectified: Boolean = false,
        sharpen: Boolean = true
    ): ScanArtifact {
        val rectified = renderScanMasterBitmap(source, corners, sourceFrameCount, alreadyRectified, sharpen)
        // Each call gets a fresh random UUID, so rebuilding the same source yields a distinct
        // artifact; the stored corners are the clamped ones.
        return ScanArtifact(
            UUID.randomUUID(),
            rectified,
            sourceFrameCount,
            corners.clamped(),
            "scan-v3"
        )
    }

    private fun renderScanMasterBitmap(
        source: Bitmap,
        corners: NormalizedQuad,
        sourceFrameCount: Int,
        alreadyRectified: Boolean,
        sharpen: Boolean
    ): Bitmap {
        val clampedCorners = corners.clamped()
        val rectified = applyCropOrPerspective(
            source = source,
            quad = clampedCorners,
            preferCropWhenFlat = alreadyRectified,
            stageTag = if (alreadyRectified) "batchInset" else "singleWarp"
        )
        // perspectiveCorrect already caps to the same limit, so after a warp this call normally
        // just logs "keep"; it matters for the crop path.
        val capped = scaleToMaxLongEdge(rectified, ScanMasterSpec.effectiveMaxLongEdge(), stageTag = "renderMaster")
        Log.i(
            TAG,
            "renderMaster: ${source.width}x${source.height} -> ${capped.width}x${capped.height} " +
                "alreadyRectified=$alreadyRectified axisAligned=${isQuadNearlyAxisAligned(clampedCorners)} frames=$sourceFrameCount sharpen=$sharpen"
        )
        // Sharpening runs after capping, so the Lab filter works on the smaller image.
        return if (sharpen) finalizeScanMaster(capped) else capped
    }

    private fun applyCropOrPerspective(
        source: Bitmap,
        quad: NormalizedQuad,
        preferCropWhenFlat: Boolean,
        stageTag: String
    ): Bitmap {
        // Cropping needs both the caller's flag and the skew test; a flat quad on an unrectified
        // source is still warped.
        if (preferCropWhenFlat && isQuadNearlyAxisAligned(quad)) {
            Log.i(TAG, "geometry: crop ($stageTag) skew below threshold")
            return cropNormalizedRect(source, quad)
        }
        return runCatching { perspectiveCorrect(source, quad, stageTag) }
            .getOrElse { cropNormalizedRect(source, quad) }
    }

    /** True when opposite edges match and the top/left edges are level within the skew threshold. */
    fun isQuadNearlyAxisAligned(quad: NormalizedQuad): Boolean {
        val q = quad.clamped()
        val topEdge = abs(q.topRight.x - q.topLeft.x)
        val bottomEdge = abs(q.bottomRight.x - q.bottomLeft.x)
        val leftEdge = abs(q.bottomLeft.y - q.topLeft.y)
        val rightEdge = abs(q.bottomRight.y - q.topRight.y)
        val horizontal = (topEdge + bottomEdge) / 2f
        val vertical = (leftEdge + rightEdge) / 2f
        // Quads under 1% of the image in either direction count as aligned, which also keeps the
        // divisions below away from near-zero denominators.
        if (horizontal < 0.01f || vertical < 0.01f) return true
        // Relative mismatch of opposite edges, e.g. top 0.80 and bottom 0.79 give 0.01/0.795 ≈
        // 0.0126, under the 0.015 threshold.
        val skewH = abs(topEdge - bottomEdge) / horizontal
        val skewV = abs(leftEdge - rightEdge) / vertical
        // Tilt is measured only on the top and left edges, as a fraction of the mean edge length.
        val topTilt = abs(q.topRight.y - q.topLeft.y) / horizontal
        val leftTilt = abs(q.bottomLeft.x - q.topLeft.x) / vertical
        return skewH < AXIS_ALIGNED_SKEW_THRESHOLD &&
            skewV < AXIS_ALIGNED_SKEW_THRESHOLD &&
            topTilt < AXIS_ALIGNED_SKEW_THRESHOLD &&
            leftTilt < AXIS_ALIGNED_SKEW_THRESHOLD
    }

    fun finalizeScanMaster(bitmap: Bitmap): Bitmap {
        // Any failure during sharpening returns the input bitmap unchanged.
        return runCatching { sharpenLuminance(bitmap) }.getOrElse { bitmap }
    }

    // Light unsharp mask applied to the L channel in Lab space only.
    private fun sharpenLuminance(bitmap: Bitmap): Bitmap {
        // Without OpenCV the bitmap is returned unsharpened.
        if (!ScanOpenCv.ensureLoaded()) return bitmap
        val rgb = rgbMat(bitmap)
        val lab = Mat()
        Imgproc.cvtColor(rgb, lab, Imgproc.COLOR_RGB2Lab)
        val channels = ArrayList<Mat>()
        Core.split(lab, channels)
        val luminance = channels[0]
        val blur = Mat()
        // Size(0,0) lets OpenCV derive the kernel size from sigma 0.8.
        Imgproc.GaussianBlur(luminance, blur, Size(0.0, 0.0), 0.8)
        // Equals L + 0.05·(L − blur), written in place into channels[0]; e.g. L=100, blur=90 gives
        // 105 − 4.5 = 100.5.
        Core.addWeighted(luminance, 1.05, blur, -0.05, 0.0, luminance)
        blur.release()
        // Merging the channel list picks up the modified luminance, because addWeighted wrote into
        // channels[0] itself.
        Core.merge(channels, lab)
        val mergedRgb = Mat()
        Imgproc.cvtColor(lab, mergedRgb, Imgproc.COLOR_Lab2RGB)
        val output = ScanOpenCv.matToBitmap(mergedRgb)
        rgb.release()
        lab.release()
        channels.forEach { it.release() }
        mergedRgb.release()
        return output
    }

    /**
     * Output size is the longer of each pair of opposite edges in pixels; e.g. on a 1000-px-wide
     * image, top edge 0.8 and bottom 0.85 of the width give a width of 850. Both sides are at
     * least 1.
     */
    fun perspectiveCorrect(source: Bitmap, quad: NormalizedQuad, stageTag: String = "perspective"): Bitmap {
        val width = source.width.toFloat()
        val height = source.height.toFloat()
        val outputWidth = max(
            distance(quad.topLeft.x * width, quad.topLeft.y * height, quad.topRight.x * width, quad.topRight.y * height),
            distance(quad.bottomLeft.x * width, quad.bottomLeft.y * height, quad.bottomRight.x * width, quad.bottomRight.y * height)
        ).roundToInt().coerceAtLeast(1)
        val outputHeight = max(
            distance(quad.topLeft.x * width, quad.topLeft.y * height, quad.bottomLeft.x * width, quad.bottomLeft.y * height),
            distance(quad.topRight.x * width, quad.topRight.y * height, quad.bottomRight.x * width, quad.bottomRight.y * height)
        ).roundToInt().coerceAtLeast(1)

        // OpenCV is used when its native library loads; otherwise Android's Matrix/Canvas does the
        // same mapping.
        val warped = if (ScanOpenCv.ensureLoaded()) {
            perspectiveCorrectOpenCv(source, quad, outputWidth, outputHeight)
        } else {
            perspectiveCorrectCanvas(source, quad, outputWidth, outputHeight)
        }
        Log.i(TAG, "perspective: ${source.width}x${source.height} -> ${warped.width}x${warped.height} tag=$stageTag")
        return scaleToMaxLongEdge(warped, ScanMasterSpec.effectiveMaxLongEdge(), stageTag = stageTag)
    }

    private fun perspectiveCorrectOpenCv(
        subject: Bitmap,
        corners: NormalizedQuad,
        outputWidth: Int,
        outputHeight: Int
    ): Bitmap {
        val sw = subject.width.toDouble()
        val sh = subject.height.toDouble()
        // The corner order TL, TR, BR, BL must match the order of dst, or the image comes out
        // mirrored or twisted.
        val src = MatOfPoint2f(
            Point(corners.topLeft.x * sw, corners.topLeft.y * sh),
            Point(corners.topRight.x * sw, corners.topRight.y * sh),
            Point(corners.bottomRight.x * sw, corners.bottomRight.y * sh),
            Point(corners.bottomLeft.x * sw, corners.bottomLeft.y * sh)
        )
        val dst = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(outputWidth.toDouble() - 1.0, 0.0),
            Point(outputWidth.toDouble() - 1.0, outputHeight.toDouble() - 1.0),
            Point(0.0, outputHeight.toDouble() - 1.0)
        )
        // Four point pairs determine the 3x3 homography exactly.
        val transform = Imgproc.getPerspectiveTransform(src, dst)
        val input = ScanOpenCv.bitmapToMat(subject)
        val warped = Mat()
        // Lanczos interpolation; output pixels that map outside the source get OpenCV's default
        // constant border.
        Imgproc.warpPerspective(
            input,
            warped,
            transform,
            Size(outputWidth.toDouble(), outputHeight.toDouble()),
            Imgproc.INTER_LANCZOS4
        )
        val output = ScanOpenCv.matToBitmap(warped)
        input.release()
        warped.release()
        transform.release()
        src.release()
        dst.release()
        return output
    }

    private fun perspectiveCorrectCanvas(
        subject: Bitmap,
        corners: NormalizedQuad,
        outputWidth: Int,
        outputHeight: Int
    ): Bitmap {
        val width = subject.width.toFloat()
        val height = subject.height.toFloat()
        val src = floatArrayOf(
            corners.topLeft.x * width, corners.topLeft.y * height,
            corners.topRight.x * width, corners.topRight.y * height,
            corners.bottomRight.x * width, corners.bottomRight.y * height,
            corners.bottomLeft.x * width, corners.bottomLeft.y * height
        )
        val dst = floatArrayOf(
            0f, 0f,
            outputWidth.toFloat(), 0f,
            outputWidth.toFloat(), outputHeight.toFloat(),
            0f, outputHeight.toFloat()
        )
        // With four points, setPolyToPoly builds a full perspective matrix from the source corners
        // to the output rectangle.
        val matrix = Matrix().apply { setPolyToPoly(src, 0, dst, 0, 4) }
        // A new ARGB_8888 bitmap; any area the warped source does not cover stays transparent.
        val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawBitmap(subject, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return output
    }

    fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val output = ByteArrayOutputStream()
        // Quality follows Bitmap.compress's 0–100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        return output.toByteArray()
    }

    /**
     * Returns null when the bytes cannot be decoded as an image.
     */
    fun decodePreview(jpeg: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)

    fun encodeRestorationJpeg(bitmap: Bitmap): ByteArray {
        val capped = bitmap
        val longEdge = maxOf(capped.width, capped.height)
        val pixelCount = capped.width.toLong() * capped.height.toLong()
        // Images within both the 3000-px edge limit and the 4.5-megapixel limit are encoded at
        // quality 90 unchanged.
        if (longEdge <= 3000 && pixelCount <= 4_500_000L) {
            return encodeJpeg(capped, quality = 90)
        }

        // The stricter limit wins; e.g. 4000x3000 gives 0.75 by edge but sqrt(0.375) ≈ 0.612 by
        // area, so the result is 2449x1837.
        val scale = min(
            3000f / longEdge,
            sqrt(4_500_000f / pixelCount)
        )
        val scaled = Bitmap.createScaledBitmap(
            capped,
            (capped.width * scale).roundToInt().coerceAtLeast(1),
            (capped.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
        return encodeJpeg(scaled, quality = 90)
    }

    fun resizedToMatch(source: Bitmap, reference: Bitmap): Bitmap {
        // Returns the same instance when sizes already match, so callers must not assume a copy.
        if (source.width == reference.width && source.height == reference.height) return source
        return resizeBitmap(source, reference.width, reference.height)
    }

    fun resizeBitmap(source: Bitmap, width: Int, height: Int): Bitmap {
        if (source.width == width && source.height == height) return source
        // The aspect ratio is not preserved; the exact target size is forced.
        if (ScanOpenCv.ensureLoaded()) {
            val input = ScanOpenCv.bitmapToMat(source)
            val resized = Mat()
            Imgproc.resize(input, resized, Size(width.toDouble(), height.toDouble()), 0.0, 0.0, Imgproc.INTER_LANCZOS4)
            val output = ScanOpenCv.matToBitmap(resized)
            input.release()
            resized.release()
            return output
        }
        return Bitmap.createScaledBitmap(source, width, height, true)
    }

    /**
     * Crops the axis-aligned bounding box of the four corners, ignoring any skew.
     */
    fun cropNormalizedRect(bitmap: Bitmap, quad: NormalizedQuad): Bitmap {
        val xs = listOf(quad.topLeft.x, quad.topRight.x, quad.bottomRight.x, quad.bottomLeft.x)
        val ys = listOf(quad.topLeft.y, quad.topRight.y, quad.bottomRight.y, quad.bottomLeft.y)
        // Left and top are clamped to the last pixel, and right and bottom to at least one past
        // them, so even a degenerate quad yields a crop of at least 1x1; e.g. xs all 0.1 on width
        // 1000 gives left 100, right 101.
        val left = (xs.min() * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
        val top = (ys.min() * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
        val right = (xs.max() * bitmap.width).roundToInt().coerceIn(left + 1, bitmap.width)
        val bottom = (ys.max() * bitmap.height).roundToInt().coerceIn(top + 1, bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    /**
     * Scales so the longer side equals maxLong and keeps the aspect ratio, e.g. 4000x3000 with
     * maxLong 2000 becomes 2000x1500; images already small enough are returned as is.
     */
    fun scaleToMaxLongEdge(bitmap: Bitmap, maxLong: Int, stageTag: String = ""): Bitmap {
        val longEdge = max(bitmap.width, bitmap.height)
        if (longEdge <= maxLong) {
            // The "keep" case is logged only when a tag is given; the scale-down case is always
            // logged.
            if (stageTag.isNotEmpty()) {
                Log.i(TAG, "scale keep ${bitmap.width}x${bitmap.height} tag=$stageTag maxLong=$maxLong")
            }
            return bitmap
        }
        val scale = maxLong.toFloat() / longEdge
        val width = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        Log.i(TAG, "scale down ${bitmap.width}x${bitmap.height} -> ${width}x${height} tag=$stageTag maxLong=$maxLong")
        return resizeBitmap(bitmap, width, height)
    }

    private fun rgbMat(bitmap: Bitmap): Mat {
        val input = ScanOpenCv.bitmapToMat(bitmap)
        // Drops alpha so the Lab conversion and merge work on three channels; the sharpened output
        // is built without the original alpha.
        if (input.channels() == 4) {
            val rgb = Mat()
            Imgproc.cvtColor(input, rgb, Imgproc.COLOR_RGBA2RGB)
            input.release()
            return rgb
        }
        return input
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Relative tolerance of 1.5% used by every ratio in isQuadNearlyAxisAligned.
     */
    private const val AXIS_ALIGNED_SKEW_THRESHOLD = 0.015f
}
