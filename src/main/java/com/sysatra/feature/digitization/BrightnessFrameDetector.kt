/*
 * Locates bright rectangular regions, such as a lit document, in a camera frame using only the
 * luma (Y) plane. detect() samples the plane onto a coarse grid 96 cells wide and thresholds each
 * cell against the mean plus part of the standard deviation. It then groups bright cells into
 * 4-connected components and keeps up to four large boxes. nmsToQuads() removes overlapping boxes,
 * pads each one and converts it to a normalized quad. rotateQuad() then maps that quad from buffer
 * orientation into upright display orientation.
 */
package com.sysatra.feature.digitization

import androidx.camera.core.ImageProxy
import kotlin.math.sqrt

/**
 * Finds bright rectangular regions via thresholding + connected components on Y plane.
 */
object BrightnessFrameDetector {

    private const val GRID_W = 96

    /**
     * Produces the candidate quads plus the aspect ratio of the upright frame. The result is
     * reported even when no quads survive filtering.
     */
    fun detect(image: ImageProxy): ScanFrameDetector.Result {
        val rotation = image.imageInfo.rotationDegrees
        val frameW = image.width
        val frameH = image.height
        // Width over height after applying the sensor rotation. For example, a 640x480 buffer
        // rotated 90 degrees gives 480/640 = 0.75.
        val aspectRatio = (if (rotation == 90 || rotation == 270) frameH else frameW)
            .toFloat() / (if (rotation == 90 || rotation == 270) frameW else frameH)
            .coerceAtLeast(1)

        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        // Grid rows keep the frame's aspect ratio. For 640x480, 480*96/640 = 72 rows.
        val gridH = (frameH * GRID_W / frameW).coerceAtLeast(1)

        val bright = IntArray(GRID_W * gridH)
        // Mean sampled luma. Samples that fall outside the buffer still increment count, so they
        // enter the mean as zeros.
        val floorVal = run {
            var sum = 0L
            var count = 0
            for (gy in 0 until gridH) {
                val y = gy * frameH / gridH
                for (gx in 0 until GRID_W) {
                    count++
                    val x = gx * frameW / GRID_W
                    // Addresses the pixel through the plane's row and pixel strides, because rows
                    // may be padded beyond the image width.
                    val offset = y * rowStride + x * pixelStride
                    // Samples outside the buffer stay 0
                    if (offset < 0 || offset >= buffer.capacity()) continue
                    // Masks to 0..255 because the byte read from the buffer is signed.
                    val v = buffer.get(offset).toInt() and 0xFF
                    bright[gy * GRID_W + gx] = v
                    sum += v
                }
            }
            (sum / count.coerceAtLeast(1)).toInt()
        }

        var varSum = 0.0
        for (v in bright) varSum += (v - floorVal).let { it * it.toDouble() }
        // Standard deviation of the grid samples around their mean.
        val std = sqrt(varSum / bright.size.coerceAtLeast(1)).toInt()
        // For example, a mean of 100 and a deviation of 60 give 100 + 33 = 133. The result is
        // always clamped to 40..220.
        val threshold = (floorVal + std * 0.55).toInt().coerceIn(40, 220)
        val mask = BooleanArray(bright.size) { bright[it] >= threshold }

        val visited = BooleanArray(mask.size)
        val components = mutableListOf<IntArray>()

        // Iterative flood fill with an explicit stack, tracking each component's bounding box.
        for (gy in 0 until gridH) {
            for (gx in 0 until GRID_W) {
                val idx = gy * GRID_W + gx
                if (!mask[idx] || visited[idx]) continue
                val stack = ArrayDeque<Int>()
                stack.add(idx)
                visited[idx] = true
                var minX = gx; var maxX = gx; var minY = gy; var maxY = gy
                while (stack.isNotEmpty()) {
                    val cur = stack.removeLast()
                    val cx = cur % GRID_W
                    val cy = cur / GRID_W
                    minX = minOf(minX, cx); maxX = maxOf(maxX, cx)
                    minY = minOf(minY, cy); maxY = maxOf(maxY, cy)
                    for (n in listOf(cur - 1, cur + 1, cur - GRID_W, cur + GRID_W)) {
                        if (n < 0 || n >= mask.size || visited[n] || !mask[n]) continue
                        val nx = n % GRID_W
                        // Rejects horizontal neighbours that wrap across a row edge. For example,
                        // cur - 1 at column 0 lands in column 95 of the row above.
                        if (kotlin.math.abs(nx - cx) > 1 && n != cur - GRID_W && n != cur + GRID_W) continue
                        visited[n] = true
                        stack.add(n)
                    }
                }
                val w = maxX - minX + 1
                val h = maxY - minY + 1
                val area = w * h
                // Area here is the bounding-box size in cells, not the count of bright cells.
                // Boxes under 12 cells are dropped as noise.
                if (area >= 12) components += intArrayOf(minX, minY, maxX, maxY, area)
            }
        }

        val docArea = GRID_W * gridH
        // For a 96x72 grid (6912 cells), boxes must cover between about 138 and 4976 cells. The
        // largest four are kept.
        val filtered = components.filter { comp ->
            comp[4] >= docArea * 0.02 && comp[4] <= docArea * 0.72
        }.sortedByDescending { it[4] }.take(4)

        val quads = nmsToQuads(filtered, GRID_W, gridH, rotation, frameW, frameH)
        return ScanFrameDetector.Result(quads = quads, bufferAspect = aspectRatio)
    }

    /**
     * Greedy suppression: input arrives sorted by area, so a larger box always wins over a smaller
     * overlapping one.
     */
    private fun nmsToQuads(
        boxes: List<IntArray>,
        gridW: Int,
        gridH: Int,
        rotationDegrees: Int,
        sourceWidth: Int,
        sourceHeight: Int,
    ): List<NormalizedQuad> {
        // Non-maximum suppression: drop boxes overlapping an already kept one
        val kept = mutableListOf<IntArray>()
        for (c in boxes) {
            val skip = kept.any { iou(it, c) > 0.35f }
            if (!skip) kept += c
        }
        return kept.map { pick ->
            val minGx = pick[0]; val minGy = pick[1]; val maxGx = pick[2]; val maxGy = pick[3]
            // Grid maxima are inclusive, hence the +1 to reach the far cell edge. Each side is
            // then padded by 0.01 and clamped to 0..1.
            val x0 = minGx.toFloat() / gridW
            val y0 = minGy.toFloat() / gridH
            val x1 = (maxGx + 1).toFloat() / gridW
            val y1 = (maxGy + 1).toFloat() / gridH
            val quad = NormalizedQuad(
                topLeft = NormalizedQuad.PointN((x0 - 0.01f).coerceIn(0f, 1f), (y0 - 0.01f).coerceIn(0f, 1f)),
                topRight = NormalizedQuad.PointN((x1 + 0.01f).coerceIn(0f, 1f), (y0 - 0.01f).coerceIn(0f, 1f)),
                bottomRight = NormalizedQuad.PointN((x1 + 0.01f).coerceIn(0f, 1f), (y1 + 0.01f).coerceIn(0f, 1f)),
                bottomLeft = NormalizedQuad.PointN((x0 - 0.01f).coerceIn(0f, 1f), (y1 + 0.01f).coerceIn(0f, 1f)),
            )
            rotateQuad(quad, rotationDegrees, sourceWidth, sourceHeight)
        }
    }

    /**
     * IoU over inclusive cell coordinates. For example, (0,0,9,9) and (5,0,14,9) share 50 cells
     * out of a union of 150, giving 0.33, so both boxes survive the 0.35 limit.
     */
    private fun iou(a: IntArray, b: IntArray): Float {
        val ix0 = maxOf(a[0], b[0]); val iy0 = maxOf(a[1], b[1])
        val ix1 = minOf(a[2], b[2]); val iy1 = minOf(a[3], b[3])
        val inter = maxOf(0, ix1 - ix0 + 1) * maxOf(0, iy1 - iy0 + 1)
        val aArea = (a[2] - a[0] + 1) * (a[3] - a[1] + 1)
        val bArea = (b[2] - b[0] + 1) * (b[3] - b[1] + 1)
        val union = aArea + bArea - inter
        return if (union <= 0) 0f else inter.toFloat() / union
    }

    private fun rotateQuad(
        quad: NormalizedQuad,
        rotationDegrees: Int,
        width: Int,
        height: Int,
    ): NormalizedQuad {
        // An unrotated quad only needs to pass through clamped().
        if (rotationDegrees == 0) return quad.clamped()
        fun mapPoint(p: NormalizedQuad.PointN): NormalizedQuad.PointN {
            val px = p.x * width
            val py = p.y * height
            val (nx, ny) = when (rotationDegrees) {
                // With 90 degrees on a 640x480 buffer, normalized (0,0) maps to pixel (480,0).
                // Divided by the swapped output size 480x640, it becomes (1,0), the upright
                // top-right.
                90 -> Pair(height - py, px)
                180 -> Pair(width - px, height - py)
                270 -> Pair(py, width - px)
                else -> Pair(px, py)
            }
            // A 90 or 270 degree rotation swaps the output dimensions.
            val outW = if (rotationDegrees == 90 || rotationDegrees == 270) height else width
            val outH = if (rotationDegrees == 90 || rotationDegrees == 270) width else height
            return NormalizedQuad.PointN(
                (nx / outW).coerceIn(0f, 1f),
                (ny / outH).coerceIn(0f, 1f),
            )
        }
        return NormalizedQuad(
            mapPoint(quad.topLeft),
            mapPoint(quad.topRight),
            mapPoint(quad.bottomRight),
            mapPoint(quad.bottomLeft),
        ).clamped()
    }
}
