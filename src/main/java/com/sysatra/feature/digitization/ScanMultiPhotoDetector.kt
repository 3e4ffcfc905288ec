/*
 * Finds several roughly rectangular prints on one page by blurring a grayscale image, running
 * Canny edges and keeping contours that simplify to four corners and pass size, aspect and
 * confidence thresholds for the chosen mode. Camera frames enter through detectFromImageProxy,
 * which reads luma from the first plane and rotates results into display orientation. Bitmaps
 * enter through detect. Callers then pass detections through filterNMS, or pass bare quads through
 * refinePreviewQuads. Both chain overlap, containment, margin, size-outlier and edge filters.
 * Coordinates are fractions of the working image, and each Mat made here is released after use or
 * in a finally block.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import kotlin.math.max
import kotlin.math.min
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Detects several photo quads on one mount / page. Quads and bounds are normalized to 0..1 space.
 */
object ScanMultiPhotoDetector {

    /**
     * quad and bounds are in 0..1 space. From detectInGray, areaRatio is contour area over image
     * area, but after rotateDetection or in refinePreviewQuads it is the area of bounds instead.
     */
    data class Detection(
        val quad: NormalizedQuad,
        val bounds: NormalizedRect,
        val confidence: Float,
        val areaRatio: Float,
    )

    data class NormalizedRect(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    ) {
        val minX get() = x
        val minY get() = y
        val maxX get() = x + width
        val maxY get() = y + height
        val midX get() = x + (width / 2f)
        val midY get() = y + (height / 2f)
        fun area() = width * height
        fun contains(px: Float, py: Float) =
            px >= minX && px <= maxX && py >= minY && py <= maxY

        /**
         * Returns null for disjoint rectangles and for ones that only share an edge. For example,
         * (0,0,0.5,0.5) and (0.5,0,0.5,0.5) give left = right = 0.5.
         */
        fun intersection(other: NormalizedRect): NormalizedRect? {
            val left = max(minX, other.minX)
            val top = max(minY, other.minY)
            val right = min(maxX, other.maxX)
            val bottom = min(maxY, other.maxY)
            if (right <= left || bottom <= top) return null
            return NormalizedRect(left, top, right - left, bottom - top)
        }
    }

    /**
     * Detection runs in sensor orientation on the small preview scale, and each result is then
     * rotated by rotationDegrees. Without the loaded library this returns an empty list.
     */
    fun detectFromImageProxy(image: ImageProxy, preview: Boolean = true): List<Detection> {
        if (!ScanOpenCv.ensureLoaded()) return emptyList()
        val gray = grayMatFromImageProxy(image) ?: return emptyList()
        return try {
            val rotation = image.imageInfo.rotationDegrees
            detectInGray(gray, preview)
                .map { rotateDetection(it, rotation, image.width, image.height) }
        } finally {
            gray.release()
        }
    }

    /**
     * The Mat is converted as RGBA to gray. The classify flag selects the largest working size and
     * the loosest thresholds in detectInGray.
     */
    fun detect(bitmap: Bitmap, preview: Boolean = false, classify: Boolean = false): List<Detection> {
        if (!ScanOpenCv.ensureLoaded()) return emptyList()
        val src = ScanOpenCv.bitmapToMat(bitmap)
        val gray = Mat()
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY)
        src.release()
        return try {
            detectInGray(gray, preview, classify)
        } finally {
            gray.release()
        }
    }

    /**
     * Greedy suppression depends on input order: a box is dropped if it overlaps an already kept
     * one with IoU above 0.35. detectInGray sorts by descending area, so larger boxes win.
     */
    fun filterNMS(items: List<Detection>, preview: Boolean = false): List<Detection> {
        var kept = mutableListOf<Detection>()
        items.forEach { det ->
            if (kept.none { iou(it.bounds, det.bounds) > 0.35f }) kept.add(det)
        }
        kept = filterParentBoxes(kept).toMutableList()
        kept = filterMarginClutter(kept).toMutableList()
        kept = filterAreaOutliers(kept).toMutableList()

        if (preview) {
            kept = filterEdgeChatter(kept).toMutableList()
            kept = filterCoherentPhotoSet(kept).toMutableList()
        }

        // Low-confidence detections still pass when they are small. For example, confidence 0.40
        // with areaRatio 0.2 is kept, because 0.2 is at most 0.34.
        val floor = if (preview) 0.44f else 0.42f
        return kept.filter { it.confidence >= floor || it.areaRatio <= 0.34f }
    }

    /** Pick visible rectangles for live preview while the user scans. */
    fun refinePreviewQuads(quads: List<NormalizedQuad>, forCapture: Boolean): List<NormalizedQuad> {
        if (quads.isEmpty()) return emptyList()
        // Every quad gets a fixed confidence of 0.5, so the confidence escapes in
        // filterAreaOutliers (0.62) never apply, and those in filterEdgeChatter (below 0.55 or
        // 0.6) always apply. areaRatio here is bounding-box area.
        val detections = quads.map { quad ->
            val bounds = boundsOf(quad)
            Detection(quad, bounds, confidence = 0.5f, areaRatio = bounds.area())
        }
        var scored = filterMarginClutter(detections)
        scored = filterParentBoxes(scored)
        scored = filterCoherentPhotoSet(scored)
        // The median-based outlier cut runs only with four or more quads, so small sets keep their
        // small members.
        if (scored.size > 3) scored = filterAreaOutliers(scored)
        scored = filterEdgeChatter(scored)
        val filtered = if (forCapture) {
            scored.filter { it.areaRatio >= 0.018f }
        } else {
            scored
        }
        return filtered
            .map { it.quad.clamped() }
            .let(::sortForDisplay)
    }

    /**
     * Replaces a possibly skewed quad with its axis-aligned bounding rectangle.
     */
    fun displayQuad(quad: NormalizedQuad): NormalizedQuad = boundsOf(quad).toQuad()

    /**
     * Orders by exact center y, then x. Centers that differ slightly in y are ordered by y alone,
     * even when they sit on the same visual row.
     */
    fun sortForDisplay(quads: List<NormalizedQuad>): List<NormalizedQuad> =
        quads.sortedWith(compareBy({ centerY(it) }, { centerX(it) }))

    fun NormalizedRect.toQuad(): NormalizedQuad = NormalizedQuad(
        topLeft = NormalizedQuad.PointN(minX, minY),
        topRight = NormalizedQuad.PointN(maxX, minY),
        bottomRight = NormalizedQuad.PointN(maxX, maxY),
        bottomLeft = NormalizedQuad.PointN(minX, maxY),
    )

    private fun detectInGray(gray: Mat, preview: Boolean, classify: Boolean = false): List<Detection> {
        val maxDim = when {
            classify -> 1920
            preview -> 480
            else -> 1280
        }
        // Downscales only. For example, a 1920x1080 frame in preview gives 480/1920 = 0.25, so the
        // image becomes 480x270. Smaller images are copied at full size.
        val scale = maxDim.toDouble() / maxOf(gray.cols(), gray.rows())
        val small = Mat()
        if (scale < 1.0) {
            Imgproc.resize(gray, small, Size(gray.cols() * scale, gray.rows() * scale))
        } else {
            gray.copyTo(small)
        }

        val blur = Mat()
        Imgproc.GaussianBlur(small, blur, Size(5.0, 5.0), 0.0)
        val edges = Mat()
        Imgproc.Canny(blur, edges, 50.0, 150.0)

        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_LIST returns nested contours flat, so a mount frame and the prints inside it can
        // both become candidates. filterParentBoxes later chooses between them.
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()

        val minAreaRatio = when {
            classify -> 0.015f
            preview -> 0.02f
            else -> 0.028f
        }
        val maxAreaRatio = if (preview) 0.52f else 0.5f
        val floor = when {
            classify -> 0.38f
            preview -> 0.42f
            else -> 0.45f
        }

        val results = ArrayList<Detection>()
        contours.forEach { contour ->
            val areaRatio = (Imgproc.contourArea(contour) / (small.rows() * small.cols())).toFloat()
            if (areaRatio < minAreaRatio || areaRatio > maxAreaRatio) return@forEach

            val mat2f = MatOfPoint2f(*contour.toArray())
            val approx = MatOfPoint2f()
            val peri = Imgproc.arcLength(mat2f, true)
            // Tolerance is 2% of the perimeter. Only contours that collapse to exactly four
            // vertices survive.
            Imgproc.approxPolyDP(mat2f, approx, peri * 0.02, true)
            mat2f.release()
            val corners = approx.toArray()
            approx.release()
            if (corners.size != 4) return@forEach

            val pts = orderPoints(corners)
            val bounds = boundsFromPoints(pts, small.cols(), small.rows())
            val aspect = bounds.width / bounds.height
            // This rejects elongated shapes. For example, bounds 0.3 wide and 0.1 tall give a
            // ratio of 3, which is above 2.6.
            if (maxOf(aspect, bounds.height / bounds.width) > 2.6f) return@forEach

            // Confidence grows with how well the contour fills its bounding box and with its size.
            val rectFill = (areaRatio / maxOf(bounds.area(), 0.0001f)).coerceIn(0f, 1f)
            // For example, contour area 0.1 inside bounds of area 0.12 gives rectFill 0.833.
            // Confidence is then 0.375 + 0.35 + 0.02 = 0.745. A contour that fills its box poorly
            // stays near 0.35, below every floor.
            val confidence = (rectFill * 0.45f + 0.35f + 0.2f * areaRatio).coerceIn(0f, 1f)
            if (confidence < floor) return@forEach

            results.add(
                Detection(
                    quad = quadFromPoints(pts, small.cols(), small.rows()),
                    bounds = bounds,
                    confidence = confidence,
                    areaRatio = areaRatio,
                ),
            )
        }

        contours.forEach { it.release() }
        small.release()
        blur.release()
        edges.release()
        // The descending-area order is what lets filterNMS keep larger boxes first.
        return results.sortedByDescending { it.areaRatio }
    }

    /**
     * Honors rowStride and pixelStride. The index check skips bytes past the buffer, where the
     * last row can be shorter than a full stride. The buffer is rewound so the proxy's plane can
     * be read again.
     */
    private fun grayMatFromImageProxy(image: ImageProxy): Mat? {
        val width = image.width
        val height = image.height
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val gray = Mat(height, width, CvType.CV_8UC1)
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        buffer.rewind()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * rowStride + x * pixelStride
                // Luma bytes are unsigned; mask so bright pixels are not saturated to zero.
                if (index < bytes.size) gray.put(y, x, *doubleArrayOf((bytes[index].toInt() and 0xFF).toDouble()))
            }
        }
        return gray
    }

    /**
     * Converts to source pixels, rotates and renormalizes by the rotated dimensions. For example,
     * at 90 degrees with 640x480, the point (0,0) gives newX = 480, newY = 0, which normalizes to
     * (1,0). The sensor's top-left becomes the top-right.
     */
    private fun rotateDetectionMap(
        srcW: Int,
        srcH: Int,
        rotation: Int,
        point: NormalizedQuad.PointN,
    ): NormalizedQuad.PointN {
        val newX: Float
        val newY: Float
        val rw = if (rotation == 90 || rotation == 270) srcH else srcW
        val rh = if (rotation == 90 || rotation == 270) srcW else srcH
        when (rotation) {
            90 -> {
                newX = srcH - (point.y * srcH)
                newY = point.x * srcW
            }
            180 -> {
                newX = srcW - (point.x * srcW)
                newY = srcH - (point.y * srcH)
            }
            270 -> {
                newX = point.y * srcH
                newY = srcW - (point.x * srcW)
            }
            else -> {
                newX = point.x * srcW
                newY = point.y * srcH
            }
        }
        return NormalizedQuad.PointN(
            x = (newX / rw).coerceIn(0f, 1f),
            y = (newY / rh).coerceIn(0f, 1f),
        )
    }

    /**
     * Corner names keep their pre-rotation labels, so after rotating, topLeft need not be the
     * visual top-left. Bounds and areaRatio are recomputed from the rotated quad.
     */
    private fun rotateDetection(det: Detection, rotation: Int, srcW: Int, srcH: Int): Detection {
        if (rotation == 0) return det
        val quad = NormalizedQuad(
            topLeft = rotateDetectionMap(srcW, srcH, rotation, det.quad.topLeft),
            topRight = rotateDetectionMap(srcW, srcH, rotation, det.quad.topRight),
            bottomRight = rotateDetectionMap(srcW, srcH, rotation, det.quad.bottomRight),
            bottomLeft = rotateDetectionMap(srcW, srcH, rotation, det.quad.bottomLeft),
        ).clamped()
        val bounds = boundsOf(quad)
        return det.copy(quad = quad, bounds = bounds, areaRatio = bounds.area())
    }

    /**
     * The two points with the smallest y count as the top pair. Each pair is then split by x,
     * giving the order top-left, top-right, bottom-right, bottom-left. For a quad tilted near 45
     * degrees, the choice depends on small y differences.
     */
    private fun orderPoints(pts: Array<Point>): Array<Point> {
        val sorted = pts.sortedBy { it.y }
        val top = sorted.take(2).sortedBy { it.x }
        val bottom = sorted.takeLast(2).sortedBy { it.x }
        return arrayOf(top[0], top[1], bottom[1], bottom[0])
    }

    /**
     * Pixel coordinates are divided by the working image size, so the result is in 0..1.
     */
    private fun boundsFromPoints(pts: Array<Point>, w: Int, h: Int): NormalizedRect {
        val xs = pts.map { (it.x / w).toFloat() }
        val ys = pts.map { (it.y / h).toFloat() }
        val left = xs.min()
        val right = xs.max()
        val top = ys.min()
        val bottom = ys.max()
        return NormalizedRect(left, top, right - left, bottom - top)
    }

    private fun quadFromPoints(pts: Array<Point>, w: Int, h: Int): NormalizedQuad = NormalizedQuad(
        topLeft = pointN(pts[0], w, h),
        topRight = pointN(pts[1], w, h),
        bottomRight = pointN(pts[2], w, h),
        bottomLeft = pointN(pts[3], w, h),
    ).clamped()

    private fun pointN(p: Point, w: Int, h: Int) = NormalizedQuad.PointN(
        x = (p.x / w).toFloat(),
        y = (p.y / h).toFloat(),
    )

    private fun boundsOf(quad: NormalizedQuad): NormalizedRect {
        val xs = listOf(quad.topLeft.x, quad.topRight.x, quad.bottomRight.x, quad.bottomLeft.x)
        val ys = listOf(quad.topLeft.y, quad.topRight.y, quad.bottomRight.y, quad.bottomLeft.y)
        val left = xs.min()
        val right = xs.max()
        val top = ys.min()
        val bottom = ys.max()
        return NormalizedRect(left, top, right - left, bottom - top)
    }

    private fun centerX(q: NormalizedQuad) = boundsOf(q).midX

    private fun centerY(q: NormalizedQuad) = boundsOf(q).midY

    /**
     * For example, two 0.2x0.2 boxes offset by 0.1 horizontally overlap by 0.02 with a union of
     * 0.06. That gives about 0.333, just under the 0.35 suppression threshold.
     */
    private fun iou(a: NormalizedRect, b: NormalizedRect): Float {
        val inter = a.intersection(b)?.area() ?: return 0f
        val union = a.area() + b.area() - inter
        return if (union <= 0f) 0f else inter / union
    }

    /** Drop encompassing rectangles that contain smaller prints inside them. */
    private fun filterParentBoxes(items: List<Detection>): List<Detection> {
        // A child is a detection under 85% of the parent's area whose center lies inside the
        // parent. Every decision uses the original list, so a dropped parent can still count as
        // another box's child.
        if (items.size < 2) return items
        val dropIndices = mutableSetOf<Int>()
        items.forEachIndexed { parentIndex, parent ->
            val children = items.withIndex().filter { (childIndex, child) ->
                childIndex != parentIndex &&
                    child.areaRatio < parent.areaRatio * 0.85f &&
                    parent.bounds.contains(child.bounds.midX, child.bounds.midY)
            }
            if (children.isEmpty()) return@forEachIndexed
            val largestChild = children.maxOf { it.value.areaRatio }
            val isLastPrint = children.size >= 2 && parent.areaRatio >= 0.14f
            val parentNotMuchBigger = parent.areaRatio <= largestChild * 1.75f
            // For example, a parent of 0.3 with a single child of 0.2 is kept, since 0.3 is at
            // most 0.35. The same parent is dropped with two children, or when its largest child
            // is under about 0.171.
            if (isLastPrint || !parentNotMuchBigger) {
                dropIndices.add(parentIndex)
            }
        }
        return items.filterIndexed { index, _ -> index !in dropIndices }
    }

    /** Drop quads lying mostly outside the safe margin and small ones in the top-right corner. */
    private fun filterMarginClutter(items: List<Detection>): List<Detection> {
        // The safe area leaves a 3% border. A box with less than 78% of its area inside it is
        // discarded.
        val safe = NormalizedRect(0.03f, 0.03f, 0.94f, 0.94f)
        return items.filter { det ->
            val intersection = det.bounds.intersection(safe) ?: return@filter false
            val insideRatio = intersection.area() / maxOf(det.bounds.area(), 0.0001f)
            if (insideRatio < 0.78f) return@filter false
            val touchingShortEdges = det.bounds.midY < 0.24f &&
                det.bounds.midX > 0.78f &&
                det.areaRatio < 0.18f
            !touchingShortEdges
        }
    }

    /** Remove crumbs that are far smaller than the real prints. */
    private fun filterAreaOutliers(items: List<Detection>): List<Detection> {
        if (items.size < 2) return items
        val sorted = items.map { it.areaRatio }.sorted()
        // With an even count this takes the upper middle value. For areas [0.02, 0.1, 0.12, 0.15],
        // the median is 0.12 and the cutoff is 0.0456, so 0.02 is removed unless its confidence is
        // at least 0.62.
        val median = sorted[sorted.size / 2]
        val minArea = median * 0.38f
        return items.filter { it.areaRatio >= minArea || it.confidence >= 0.62f }
    }

    /** Extra guards for the live camera preview overlay. */
    private fun filterEdgeChatter(items: List<Detection>): List<Detection> =
        items.filter { det ->
            val topEdge = det.bounds.midY < 0.2f
            val leftOrRightEdge = det.bounds.midX < 0.14f || det.bounds.midX > 0.86f
            // The first rule drops small boxes centered in the top-right corner whatever their
            // confidence. The others drop small, weak boxes along the top edge, especially in its
            // corners.
            when {
                det.bounds.midY < 0.26f && det.bounds.midX > 0.74f && det.areaRatio < 0.22f -> false
                topEdge && leftOrRightEdge && det.areaRatio < 0.14f && det.confidence < 0.55f -> false
                topEdge && det.areaRatio < 0.06f && det.confidence < 0.6f -> false
                else -> true
            }
        }

    /** Keep prints that are roughly the same physical size (one mount, several photos). */
    private fun filterCoherentPhotoSet(items: List<Detection>): List<Detection> {
        // At least three items are needed for a meaningful median. If fewer than two fall in the
        // band, everything is kept rather than leaving a single print.
        if (items.size < 3) return items
        val sorted = items.map { it.areaRatio }.sorted()
        val median = sorted[sorted.size / 2]
        val minArea = 0.42f * median
        val maxArea = median * 2.35f
        // For example, with a median of 0.1, only areas from 0.042 to 0.235 are kept.
        val coherent = items.filter { it.areaRatio in minArea..maxArea }
        return if (coherent.size >= 2) coherent else items
    }
}
