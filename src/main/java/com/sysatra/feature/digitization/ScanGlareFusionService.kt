/*
 * Builds one page image from several shots of the same page by filling bright glare spots in the
 * first shot with darker pixels from later shots. IncrementalSession holds the shared state: the
 * scaled first frame, kept untouched, and a working image that each accepted auxiliary frame
 * replaces. Each auxiliary frame is aligned to the working image by a homography, using ORB
 * features first and optical flow as the fallback. The result must pass gray RMSE and center-shift
 * gates, is merged only in bright pixels, and is then compared with the untouched first frame for
 * ghosting. ingestFirstFrame must run before ingestAuxiliaryFrame, and finish returns either the
 * merged image or the first frame.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfFloat
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc
import org.opencv.video.Video

/**
 * 装订高光填洞增量融合服务。
 *
 * 策略：主帧锚定 -> 增量融合 -> 重影回退。
 * - 第 1 帧作为唯一锚点（anchor）；
 * - 后续帧与锚点单应性对齐，RMSE 超阈值直接拒绝；
 * - 高光区（灰度 > 173 且明显亮于辅助帧）取两图逐通道最小值填洞；
 * - 文档结束时若与首帧 RMSE / Canny edge RMSE 超阈值，整单回退到首帧。
 */
object ScanGlareFusionService {
    private const val TAG = "ScanPipeline"
    /**
     * Long-edge limit for alignment and for the ghosting comparison; fusion itself runs at the
     * anchor's full size.
     */
    private const val ALIGNMENT_MAX_LONG = 1600
    const val GLARE_FUSION_MIN_RATIO = 0.028f
    private const val GLARE_BRIGHT_THRESHOLD = 0.68f

    // 对齐后 RMSE 门禁（归一化 [0,1]）
    private const val MAX_ALIGNMENT_RMSE = 0.034f

    // 融合结果与首帧的整图灰度 RMSE 上限及边缘 RMSE 上限，用于重影判定。
    private const val MAX_POST_MERGE_RMSE = 0.011f
    private const val MAX_POST_MERGE_EDGE_RMSE = 0.028f

    // 对齐后中心侧偏上限（占比），用于快速过滤明显发散单应性。
    private const val MAX_CENTER_SHIFT_RATIO = 0.028f

    /**
     * Returns the share of pixels whose gray value exceeds 173 after scaling to a long edge of at
     * most 960. For example, 6912 bright pixels in a 960x720 image give 0.01. Returns 0 when
     * OpenCV can't be loaded or the image has no pixels.
     */
    fun estimateGlareRatio(bitmap: Bitmap): Float {
        if (!ScanOpenCv.ensureLoaded()) return 0f
        val scaled = ScanImageProcessor.scaleToMaxLongEdge(bitmap, 960, "glareProbe")
        val rgb = rgbMat(scaled)
        val gray = Mat()
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY)
        val bright = Mat()
        Imgproc.threshold(gray, bright, 173.0, 255.0, Imgproc.THRESH_BINARY)
        val bright01 = Core.countNonZero(bright)
        val area = bright.rows() * bright.cols()
        rgb.release()
        gray.release()
        bright.release()
        if (area == 0) return 0f
        return bright01.toFloat() / area
    }

    /** 增量融合会话，只处理内存图。 */
    class IncrementalSession {
        /**
         * Working image: it starts as the same instance as pristineAnchor and is replaced by each
         * successfully fused result.
         */
        private var anchorImage: Bitmap? = null
        /**
         * Counts the first frame plus every accepted auxiliary frame; only ingestFirstFrame resets
         * it.
         */
        var frameCount: Int = 0
            private set

        /**
         * 首帧缩放后的原图，用于重影检测和回退。
         */
        private var pristineAnchor: Bitmap? = null

        /** 已拒绝的辅助帧数。 */
        var rejectedAuxiliaryCount: Int = 0
            private set

        /**
         * Scales the frame to the effective long-edge limit, stores it as both the pristine copy
         * and the working image, and resets both counters, so calling this again starts a new
         * session. The glare ratio is only logged and is measured on the unscaled input.
         */
        fun ingestFirstFrame(bitmap: Bitmap): Boolean {
            if (!ScanOpenCv.ensureLoaded()) return false
            val maxLong = ScanMasterSpec.effectiveMaxLongEdge()
            val scaled = ScanImageProcessor.scaleToMaxLongEdge(bitmap, maxLong, "fusionAnchor")
            pristineAnchor = scaled
            anchorImage = scaled
            frameCount = 1
            rejectedAuxiliaryCount = 0
            Log.i(TAG, "fusion anchor: ${scaled.width}x${scaled.height} maxLong=$maxLong glare=${estimateGlareRatio(bitmap)}")
            return true
        }

        fun ingestAuxiliaryFrame(bitmap: Bitmap): Boolean {
            // Returns false without touching either counter when no first frame has been ingested;
            // otherwise only a rejection increments rejectedAuxiliaryCount.
            val anchor = anchorImage ?: return false
            val pristine = pristineAnchor ?: return false
            return when (val fused = fuseAuxiliaryIntoAnchor(bitmap, anchor, pristine)) {
                is FuseOutcome.Fused -> {
                    // The previous working image is not recycled here; after the first accepted
                    // frame it is the same instance as pristineAnchor, which is still needed for
                    // ghosting checks and reverting.
                    anchorImage = fused.image
                    frameCount++
                    true
                }
                FuseOutcome.Rejected -> {
                    rejectedAuxiliaryCount++
                    false
                }
            }
        }

        /**
         * 文档结束时若融合结果与首帧的 RMSE / 边缘 RMSE 超阈值，
         * 则回退到首帧并返回帧数 1。
         */
        fun finish(): Pair<Bitmap, Int>? {
            // Returns null when no first frame has been ingested.
            val pristine = pristineAnchor ?: return null
            val anchor = anchorImage ?: return null
            // Only checked once at least one auxiliary frame was accepted; with frameCount 1 the
            // working image is the pristine frame itself.
            if (frameCount > 1 && detectGhosting(pristine, anchor)) {
                Log.w(TAG, "fusion finish: ghosting detected, revert to anchor frameCount=$frameCount")
                return Pair(pristine, 1)
            }
            Log.i(TAG, "fusion finish: frameCount=$frameCount rejectedAux=$rejectedAuxiliaryCount size=${anchor.width}x${anchor.height}")
            return Pair(anchor, frameCount)
        }
    }

    /**
     * Result of one fusion attempt: either a new full-size working image or a rejection that
     * leaves the session unchanged.
     */
    private sealed interface FuseOutcome {
        data class Fused(val image: Bitmap) : FuseOutcome
        data object Rejected : FuseOutcome
    }

    private fun fuseAuxiliaryIntoAnchor(
        auxiliary: Bitmap,
        anchor: Bitmap,
        pristine: Bitmap
    ): FuseOutcome {
        // Any exception from OpenCV or bitmap handling becomes a rejection, so one bad auxiliary
        // frame does not abort the session.
        return try {
            fuseAuxiliaryIntoAnchorInternal(auxiliary, anchor, pristine)
        } catch (_: Exception) {
            FuseOutcome.Rejected
        }
    }

    private fun fuseAuxiliaryIntoAnchorInternal(
        auxiliary: Bitmap,
        anchor: Bitmap,
        pristine: Bitmap
    ): FuseOutcome {
        val anchorSmall = ScanImageProcessor.scaleToMaxLongEdge(anchor, ALIGNMENT_MAX_LONG)
        val auxSmall = ScanImageProcessor.scaleToMaxLongEdge(auxiliary, ALIGNMENT_MAX_LONG)
        // The auxiliary is resized to exactly the anchor's small dimensions, so feature matching,
        // tracking and warping all work in the same pixel grid.
        val auxMatchedSize = ScanImageProcessor.resizedToMatch(auxSmall, anchorSmall)
        val aligned = alignHomographic(auxMatchedSize, anchorSmall)
            ?: return FuseOutcome.Rejected
        // Gray RMSE between the warped auxiliary and the reference, on a 0..1 scale; a high value
        // means the homography does not overlay the page.
        if (aligned.rmse > MAX_ALIGNMENT_RMSE) {
            Log.w(TAG, "fusion ingest: rejected alignment rmse=${aligned.rmse}")
            aligned.aligned.release()
            return FuseOutcome.Rejected
        }
        // Rejects homographies that move the center too far. For example, a 45 px shift on a 1600
        // px width gives 0.0281, which exceeds 0.028.
        if (aligned.centerShiftRatio > MAX_CENTER_SHIFT_RATIO) {
            Log.w(TAG, "fusion ingest: rejected centerShift=${aligned.centerShiftRatio}")
            aligned.aligned.release()
            return FuseOutcome.Rejected
        }
        val alignedBitmap = ScanOpenCv.matToBitmap(aligned.aligned)
        aligned.aligned.release()
        // The warped image is scaled up to the anchor's full size. The identity check avoids
        // recycling the bitmap when the resize returns the same instance.
        val alignedAtAnchorSize = ScanImageProcessor.resizeBitmap(alignedBitmap, anchor.width, anchor.height)
        if (alignedBitmap !== alignedAtAnchorSize) alignedBitmap.recycle()
        val merged = glareAwareMergeBitmap(anchor, alignedAtAnchorSize)
        if (alignedAtAnchorSize !== merged) alignedAtAnchorSize.recycle()
        // The merge is compared with the untouched first frame, not the current working image, so
        // drift accumulated across several accepted frames is also caught.
        if (detectGhosting(pristine, merged)) {
            Log.w(TAG, "fusion ingest: rejected ghosting full<=$MAX_POST_MERGE_RMSE edge<=$MAX_POST_MERGE_EDGE_RMSE")
            // On rejection the merged bitmap is discarded and the anchor stays as it was.
            merged.recycle()
            return FuseOutcome.Rejected
        }
        Log.i(TAG, "fusion ingest: fused aux into anchor ${anchor.width}x${anchor.height}")
        return FuseOutcome.Fused(merged)
    }

    /**
     * aligned is the auxiliary warped into the reference's frame and is owned by the caller, which
     * must release it; rmse and centerShiftRatio feed the gates in
     * fuseAuxiliaryIntoAnchorInternal.
     */
    private data class HomographicAlignment(val aligned: Mat, val rmse: Float, val centerShiftRatio: Float)

    private fun alignHomographic(floating: Bitmap, reference: Bitmap): HomographicAlignment? {
        /**
         * Optical flow is tried only when ORB produced no homography at all, not when an ORB
         * result later fails the RMSE or center gates.
         */
        return alignWithOrb(floating, reference) ?: alignWithOpticalFlow(floating, reference)
    }

    private fun alignWithOrb(floating: Bitmap, reference: Bitmap): HomographicAlignment? {
        val refRgb = rgbMat(reference)
        val floatRgb = rgbMat(floating)
        val refGray = Mat()
        val floatGray = Mat()
        Imgproc.cvtColor(refRgb, refGray, Imgproc.COLOR_RGB2GRAY)
        Imgproc.cvtColor(floatRgb, floatGray, Imgproc.COLOR_RGB2GRAY)
        val orb = ORB.create(800)
        val refKeypoints = MatOfKeyPoint()
        val floatKeypoints = MatOfKeyPoint()
        val refDescriptors = Mat()
        val floatDescriptors = Mat()
        val noMask = Mat()
        orb.detectAndCompute(refGray, noMask, refKeypoints, refDescriptors)
        orb.detectAndCompute(floatGray, noMask, floatKeypoints, floatDescriptors)
        noMask.release()
        if (refDescriptors.empty() || floatDescriptors.empty()) {
            release(refRgb, floatRgb, refGray, floatGray, refDescriptors, floatDescriptors, refKeypoints, floatKeypoints)
            return null
        }
        // Cross-checking keeps only pairs that are each other's best match in both directions.
        val matcher = BFMatcher.create(Core.NORM_HAMMING, true)
        val matches = MatOfDMatch()
        matcher.match(refDescriptors, floatDescriptors, matches)
        // Keeps at most the 80 closest matches with a Hamming distance below 48; fewer than 8 are
        // treated as too few for a homography.
        val goodMatches = matches.toArray().sortedBy { it.distance }.filter { it.distance < 48.0 }.take(80)
        if (goodMatches.size < 8) {
            release(refRgb, floatRgb, refGray, floatGray, refDescriptors, floatDescriptors, matches, refKeypoints, floatKeypoints)
            return null
        }
        val keyRef = refKeypoints.toArray()
        val keyFloat = floatKeypoints.toArray()
        // Keypoints are released here, so the later release lists leave them out.
        release(refKeypoints, floatKeypoints)
        val srcPoints = mutableListOf<Point>()
        val dstPoints = mutableListOf<Point>()
        goodMatches.forEach { dm ->
            if (dm.queryIdx in keyRef.indices && dm.trainIdx in keyFloat.indices) {
                srcPoints.add(keyRef[dm.queryIdx].pt)
                dstPoints.add(keyFloat[dm.trainIdx].pt)
            }
        }
        if (srcPoints.size < 8) {
            release(refRgb, floatRgb, refGray, floatGray, refDescriptors, floatDescriptors, matches)
            return null
        }
        val srcMat = MatOfPoint2f(*srcPoints.toTypedArray())
        val dstMat = MatOfPoint2f(*dstPoints.toTypedArray())
        // srcPoints come from the reference and dstPoints from the floating image. With this
        // argument order, the homography maps floating coordinates onto the reference, which is
        // the direction warpPerspective needs to bring floatRgb into the reference frame. MAGSAC
        // with a 3-pixel reprojection threshold discards outlier matches.
        val homography = Calib3d.findHomography(dstMat, srcMat, Calib3d.USAC_MAGSAC, 3.0)
        release(srcMat, dstMat)
        if (homography.empty()) {
            release(refRgb, floatRgb, refGray, floatGray, refDescriptors, floatDescriptors, matches, homography)
            return null
        }
        val aligned = Mat()
        // The output size equals the reference, so aligned and refGray have the same dimensions
        // when sampleRmse indexes both by the reference size.
        Imgproc.warpPerspective(floatRgb, aligned, homography, Size(refRgb.cols().toDouble(), refRgb.rows().toDouble()), Imgproc.INTER_LANCZOS4)
        val rmse = normalizedRmse(refGray, aligned)
        val centerShift = centerShiftRatio(homography, reference.width, reference.height)
        release(refRgb, floatRgb, refGray, floatGray, refDescriptors, floatDescriptors, matches, homography)
        return HomographicAlignment(aligned = aligned, rmse = rmse, centerShiftRatio = centerShift)
    }

    private fun alignWithOpticalFlow(floating: Bitmap, reference: Bitmap): HomographicAlignment? {
        val refRgb = rgbMat(reference)
        val floatRgb = rgbMat(floating)
        val refGray = Mat()
        var floatGray = Mat()
        Imgproc.cvtColor(refRgb, refGray, Imgproc.COLOR_RGB2GRAY)
        Imgproc.cvtColor(floatRgb, floatGray, Imgproc.COLOR_RGB2GRAY)
        val corners = MatOfPoint()
        // Finds up to 200 corners on the reference, with quality level 0.01 and at least 10 px
        // apart.
        Imgproc.goodFeaturesToTrack(refGray, corners, 200, 0.01, 10.0)
        if (corners.empty()) {
            release(refRgb, floatRgb, refGray, floatGray, corners)
            return null
        }
        val prev = corners.toArray()
        corners.release()
        val prevPts = MatOfPoint2f(*prev.map { Point(it.x, it.y) }.toTypedArray())
        val nextPts = MatOfPoint2f()
        val status = MatOfByte()
        val err = MatOfFloat()
        // Lucas-Kanade tracking compares the two gray images pixel for pixel, so the floating gray
        // is resized to the reference when their sizes differ.
        if (refGray.cols() != floatGray.cols() || refGray.rows() != floatGray.rows()) {
            val resized = Mat()
            Imgproc.resize(floatGray, resized, Size(refGray.cols().toDouble(), refGray.rows().toDouble()))
            floatGray.release()
            floatGray = resized
        }
        try {
            // Tracks reference corners into the floating image; status is nonzero for each corner
            // that was found.
            Video.calcOpticalFlowPyrLK(refGray, floatGray, prevPts, nextPts, status, err)
        } catch (_: Exception) {
            release(refRgb, floatRgb, refGray, floatGray, status, err, prevPts, nextPts)
            return null
        }
        val src = mutableListOf<Point>()
        val dst = mutableListOf<Point>()
        val stat = status.toArray()
        val prevArr = prevPts.toArray()
        val nextArr = nextPts.toArray()
        release(prevPts, nextPts)
        for (i in prevArr.indices) {
            // Keeps only tracked points, because a corner whose status is zero has no valid
            // position in nextPts.
            if (i < stat.size && stat[i].toInt() != 0) {
                src.add(prevArr[i])
                dst.add(Point(nextArr[i].x, nextArr[i].y))
            }
        }
        if (src.size < 8) {
            release(refRgb, floatRgb, refGray, floatGray, status, err)
            return null
        }
        val srcMat = MatOfPoint2f(*src.toTypedArray())
        val dstMat = MatOfPoint2f(*dst.toTypedArray())
        // Same direction as in alignWithOrb: floating points map onto reference points.
        val homography = Calib3d.findHomography(dstMat, srcMat, Calib3d.USAC_MAGSAC, 3.0)
        release(srcMat, dstMat)
        if (homography.empty()) {
            release(refRgb, floatRgb, refGray, floatGray, status, err, homography)
            return null
        }
        val aligned = Mat()
        Imgproc.warpPerspective(floatRgb, aligned, homography, Size(refRgb.cols().toDouble(), refRgb.rows().toDouble()), Imgproc.INTER_LANCZOS4)
        val rmse = normalizedRmse(refGray, aligned)
        val centerShift = centerShiftRatio(homography, reference.width, reference.height)
        release(refRgb, floatRgb, refGray, floatGray, status, err, homography)
        return HomographicAlignment(aligned = aligned, rmse = rmse, centerShiftRatio = centerShift)
    }

    /**
     * 高光敏感融合：基图灰度 > 173 且比辅助帧亮 12 以上的像素，取两图逐通道最小值。
     */
    private fun glareAwareMergeBitmap(base: Bitmap, alignedAux: Bitmap): Bitmap {
        val baseRgb = rgbMat(base)
        val auxRgb = rgbMat(alignedAux)
        val baseGray = Mat()
        val auxGray = Mat()
        Imgproc.cvtColor(baseRgb, baseGray, Imgproc.COLOR_RGB2GRAY)
        Imgproc.cvtColor(auxRgb, auxGray, Imgproc.COLOR_RGB2GRAY)
        val baseBright = Mat()
        // Marks base pixels whose gray value is above 173, that is, 174 or more.
        Imgproc.threshold(baseGray, baseBright, 173.0, 255.0, Imgproc.THRESH_BINARY)
        val diff = Mat()
        // With 8-bit images Core.subtract saturates, so where the auxiliary is brighter the
        // difference is 0 and that pixel is never selected.
        Core.subtract(baseGray, auxGray, diff)
        val diffMask = Mat()
        // A difference above 12 means the base is at least 13 gray levels brighter than the
        // auxiliary.
        Imgproc.threshold(diff, diffMask, 12.0, 255.0, Imgproc.THRESH_BINARY)
        val brightMask = Mat()
        Core.bitwise_and(baseBright, diffMask, brightMask)
        val minRgb = Mat()
        // For example, base gray 200 against auxiliary gray 150 passes both masks, so base
        // (210,200,190) and auxiliary (160,150,140) give (160,150,140). Base gray 180 against 175
        // fails the 12-level test and keeps the base pixel. Channels are taken independently, so a
        // result pixel can mix channels from both images.
        Core.min(baseRgb, auxRgb, minRgb)
        val merged = baseRgb.clone()
        // Overwrites only the masked pixels; every other pixel keeps the base value.
        minRgb.copyTo(merged, brightMask)
        release(baseRgb, auxRgb, baseGray, auxGray, baseBright, diff, diffMask, brightMask, minRgb)
        val out = ScanOpenCv.matToBitmap(merged)
        merged.release()
        return out
    }

    /**
     * 重影判定：
     * - 整图 RMSE > MAX_POST_MERGE_RMSE（灰度归一化）；
     * - 或文字边缘 Canny RMSE > MAX_POST_MERGE_EDGE_RMSE。
     */
    fun detectGhosting(original: Bitmap, merged: Bitmap): Boolean {
        // Callers pass the first frame and a merge built at the same anchor size, so both scaled
        // images share one grid for sampleRmse.
        val base = rgbMat(ScanImageProcessor.scaleToMaxLongEdge(original, ALIGNMENT_MAX_LONG))
        val mergedMat = rgbMat(ScanImageProcessor.scaleToMaxLongEdge(merged, ALIGNMENT_MAX_LONG))
        val rmse = normalizedRmse(base, mergedMat)
        // Gray RMSE is checked first, and the edge test runs only when the overall difference is
        // small.
        if (rmse > MAX_POST_MERGE_RMSE) {
            base.release()
            mergedMat.release()
            return true
        }
        val edgeRmse = normalizedEdgeRmse(base, mergedMat)
        base.release()
        mergedMat.release()
        return edgeRmse > MAX_POST_MERGE_EDGE_RMSE
    }

    /**
     * Converts both inputs to gray and returns their difference on a 0..1 scale. sampleRmse
     * indexes both by reference's size, so aligned must be at least as large.
     */
    private fun normalizedRmse(reference: Mat, aligned: Mat): Float {
        val gray1 = Mat()
        val gray2 = Mat()
        toGray(reference, gray1)
        toGray(aligned, gray2)
        val sum = sampleRmse(gray1, gray2)
        gray1.release()
        gray2.release()
        return sum
    }

    /**
     * Canny with thresholds 50 and 150 outputs 0 or 255 per pixel, so each sample contributes 0 or
     * 1. The result is the square root of the share of samples where the edges disagree, and the
     * 0.028 limit is exceeded once more than 51 of the 65536 samples differ.
     */
    private fun normalizedEdgeRmse(reference: Mat, aligned: Mat): Float {
        val gray1 = Mat()
        val gray2 = Mat()
        toGray(reference, gray1)
        toGray(aligned, gray2)
        val edges1 = Mat()
        val edges2 = Mat()
        Imgproc.Canny(gray1, edges1, 50.0, 150.0)
        Imgproc.Canny(gray2, edges2, 50.0, 150.0)
        val rmse = sampleRmse(edges1, edges2)
        gray1.release()
        gray2.release()
        edges1.release()
        edges2.release()
        return rmse
    }

    /**
     * Samples a fixed 256x256 grid of 65536 points whatever the image size, reading the first
     * channel of both Mats at positions scaled from g1's width and height. For example, with
     * w=1600, x=128 maps to column 800. Dimensions under 256 are sampled repeatedly, and detail
     * between grid points is not seen.
     */
    private fun sampleRmse(g1: Mat, g2: Mat): Float {
        val w = g1.cols()
        val h = g1.rows()
        var sum = 0.0
        var count = 0
        val size = 256
        for (y in 0 until size) {
            for (x in 0 until size) {
                val sx = (x * w / size).coerceIn(0, w - 1)
                val sy = (y * h / size).coerceIn(0, h - 1)
                val v1 = g1.get(sy, sx)[0] / 255.0
                val v2 = g2.get(sy, sx)[0] / 255.0
                val d = v1 - v2
                sum += d * d
                count++
            }
        }
        if (count == 0) return 1f
        return kotlin.math.sqrt(sum / count).toFloat()
    }

    private fun toGray(source: Mat, dst: Mat) {
        // A single-channel source is copied rather than shared, so the caller can always release
        // dst on its own.
        if (source.channels() == 1) {
            source.copyTo(dst)
        } else {
            Imgproc.cvtColor(source, dst, Imgproc.COLOR_RGB2GRAY)
        }
    }

    /**
     * Treats the reference center as a floating-image point and measures how far the homography
     * moves it, returning the larger axis offset as a share of width or height. For example, at
     * 1600x1200, (800,600) mapping to (850,610) gives dx 0.031 and dy 0.008, so it returns 0.031.
     */
    private fun centerShiftRatio(homography: Mat, w: Int, h: Int): Float {
        val centerRef = MatOfPoint2f(Point(w / 2.0, h / 2.0))
        val centerDst = MatOfPoint2f()
        Core.perspectiveTransform(centerRef, centerDst, homography)
        val p = centerDst.toArray()[0]
        release(centerRef, centerDst)
        val dx = abs(p.x - w / 2.0) / w
        val dy = abs(p.y - h / 2.0) / h
        return max(dx, dy).toFloat()
    }

    /**
     * Drops an alpha channel so that the RGB conversions and Core.min always get matching
     * 3-channel Mats; the caller owns and must release the result.
     */
    private fun rgbMat(bitmap: Bitmap): Mat {
        val mat = ScanOpenCv.bitmapToMat(bitmap)
        return if (mat.channels() == 4) {
            val rgb = Mat()
            Imgproc.cvtColor(mat, rgb, Imgproc.COLOR_RGBA2RGB)
            mat.release()
            rgb
        } else mat
    }

    /**
     * Each exit path in this object lists every Mat it still holds, so native memory is freed on
     * early returns too.
     */
    private fun release(vararg mats: Mat) {
        mats.forEach { it.release() }
    }
}
