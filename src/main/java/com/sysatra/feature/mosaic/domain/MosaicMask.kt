/*
 * Builds a mosaic mask: it splits a square canvas into a grid of equal square cells and picks the
 * cells that pictures will fill. `make` looks up the cell size and target count for the template
 * and tier, then hands off to one of three builders. `glyph` draws the text into a bitmap and
 * ranks cells by how much ink they hold. `heart` tests each cell centre against two circles and a
 * wedge, and keeps the deepest cells first. `bigText` keeps a horizontal band and trims cells
 * symmetrically from the outer columns. All three share the same integer grid, `canvasSide /
 * tileSidePx` cells per side.
 */
package com.sysatra.feature.mosaic.domain

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 格子蒙版：画布归一坐标 `u,v ∈ [-1,1]`，像素 = `(u+1)/2 * canvasSide`。
 * 用 [MosaicDensityTier] 的格边长把画布分成 `N×N` 网格，各模板按自身规则
 * （字形墨量、离边界深度或对称裁剪）选出至多 `targetCellCount` 个格当可拼入。
 */
data class MosaicMask(
    val template: MosaicTemplate,
    val tileSidePx: Int,
    val canvasSide: Int,
    val cells: List<MosaicCellPoint>,
) {
    /**
     * Counts only the cells that were chosen, which can be fewer than the tier's target when the
     * shape holds fewer cells.
     */
    val cellCount: Int get() = cells.size

    /**
     * 覆盖率 = `(cell数 * tileSidePx²) / canvasSide²`。1.0 表示完全填满。
     */
    val coverageRatio: Double
        get() = (cellCount.toDouble() * tileSidePx * tileSidePx) /
            (canvasSide.toDouble() * canvasSide.toDouble())

    /**
     * Every builder takes its inputs as arguments and keeps no state, so calls don't depend on
     * each other or on order.
     */
    companion object {

        /**
         * 入口。根据模板 + 档位计算蒙版。`DIGIT_TEXT` 渲染字形像素；
         * `HEART` 走解析几何；`BIG_TEXT` 取画布中部水平带。档位没有对应尺寸时返回 null。
         */
        fun make(
            template: MosaicTemplate,
            tier: MosaicDensityTier,
            canvasSide: Int,
            glyphText: String = "爱",
        ): MosaicMask? {
            // Either lookup returning null stops the build, so the caller gets null rather than an
            // empty mask.
            val tile = template.tileSidePx(tier) ?: return null
            val cells = template.cellCount(tier) ?: return null
            return when (template) {
                MosaicTemplate.HEART -> heart(canvasSide, tile, cells)
                MosaicTemplate.BIG_TEXT -> bigText(canvasSide, tile, cells)
                MosaicTemplate.DIGIT_TEXT -> glyph(glyphText, template, canvasSide, tile, cells)
            }
        }

        // region 字形（DIGIT_TEXT 使用，默认“爱”；BIG_TEXT 当前不调用）

        private object GlyphRaster {
            const val FONT_SIZE_RATIO = 0.72f
            const val MAX_WIDTH_RATIO = 0.88f
            const val MIN_FONT_SIZE_RATIO = 0.28f
        }

        fun glyph(
            text: String,
            template: MosaicTemplate,
            canvasSide: Int,
            tileSidePx: Int,
            targetCellCount: Int,
            inkThreshold: Float = 0.28f,
        ): MosaicMask {
            // Only surrounding whitespace is removed; a multi-character string is drawn and masked
            // as a whole.
            val ch = text.trim()
            if (ch.isEmpty() || canvasSide <= 0 || tileSidePx <= 0 || targetCellCount <= 0) {
                return MosaicMask(template, tileSidePx, canvasSide, emptyList())
            }
            // Integer division leaves any remainder strip at the right and bottom outside the
            // grid. For example, canvas 1000 with tile 30 gives 33 cells per side, and the last 10
            // pixels are never scored.
            val gridPerSide = canvasSide / tileSidePx
            val mask = rasterizeGlyphInk(ch, canvasSide)
            if (gridPerSide <= 0 || mask == null) {
                return MosaicMask(template, tileSidePx, canvasSide, emptyList())
            }
            val scored = ArrayList<Pair<MosaicCellPoint, Float>>(gridPerSide * gridPerSide)
            for (row in 0 until gridPerSide) {
                for (col in 0 until gridPerSide) {
                    val cell = MosaicCellPoint(col, row, tileSidePx)
                    // Coverage is the cell's mean brightness in 0..1. A cell that is half white
                    // and half black scores about 0.5, which passes the default threshold of 0.28.
                    val ink = cellInkCoverage(mask, canvasSide, cell)
                    if (ink >= inkThreshold) scored.add(cell to ink)
                }
            }
            // 墨量从高到低；相同时按行、列升序
            scored.sortWith(
                Comparator { a, b ->
                    if (a.second != b.second) {
                        // The arguments are swapped so that higher ink comes first. The row and
                        // column tie-breaks make the result repeatable when scores are equal.
                        b.second.compareTo(a.second)
                    } else if (a.first.row != b.first.row) {
                        a.first.row.compareTo(b.first.row)
                    } else {
                        a.first.column.compareTo(b.first.column)
                    }
                },
            )
            // When fewer cells pass the threshold than the target, all of them are kept and the
            // mask stays smaller than the target.
            val selected = scored.take(targetCellCount).map { it.first }
            return MosaicMask(template, tileSidePx, canvasSide, selected)
        }

        /** 整页居中画文字，黑底白字；返回每像素红通道（0~255）作墨量，无法绘制时返回 null。 */
        private fun rasterizeGlyphInk(text: String, canvasSide: Int): ByteArray? {
            val bmp = Bitmap.createBitmap(canvasSide, canvasSide, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(android.graphics.Color.BLACK)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                textAlign = Paint.Align.LEFT
            }
            // Sizes scale with the canvas. On a 1000 px canvas the text starts at 720 px, must fit
            // within 880 px of width, and never goes below 280 px.
            var textSize = canvasSide * GlyphRaster.FONT_SIZE_RATIO
            val maxWidth = canvasSide * GlyphRaster.MAX_WIDTH_RATIO
            val minTextSize = canvasSide * GlyphRaster.MIN_FONT_SIZE_RATIO
            var advance = 0f
            var baselineFromTop = 0f
            var inkHeight = 0f
            while (true) {
                paint.textSize = textSize
                val metrics = paint.fontMetrics
                advance = paint.measureText(text)
                baselineFromTop = -metrics.ascent
                inkHeight = -metrics.ascent + metrics.descent
                // The loop stops once the text fits or the size reaches the floor. Because of the
                // floor, very wide text may still overflow the canvas and be clipped.
                if (advance <= maxWidth || textSize <= minTextSize) break
                // The size is scaled by the overflow ratio. For example, an advance of 1100 at 720
                // px gives 720 × 880 / 1100 = 576 px. The loop then measures again, because the
                // advance may not scale exactly linearly.
                textSize = maxOf(minTextSize, textSize * (maxWidth / maxOf(advance, 1f)))
            }
            if (advance <= 0f || inkHeight <= 0f) {
                bmp.recycle()
                return null
            }
            val left = (canvasSide - advance) / 2f
            // Vertical centring uses the font's ascent and descent rather than the glyph's own
            // bounds, so the visible ink can sit slightly off centre.
            val baseline = (canvasSide - inkHeight) / 2f + baselineFromTop
            canvas.drawText(text, left, baseline, paint)
            val pixels = IntArray(canvasSide * canvasSide)
            bmp.getPixels(pixels, 0, canvasSide, 0, 0, canvasSide, canvasSide)
            bmp.recycle()
            val mask = ByteArray(pixels.size)
            for (i in pixels.indices) {
                // The text is white on black, so the red channel alone measures ink. The signed
                // byte is read back with `and 0xff` in `cellInkCoverage`.
                mask[i] = android.graphics.Color.red(pixels[i]).toByte()
            }
            return mask
        }

        private fun cellInkCoverage(ink: ByteArray, canvasSide: Int, cell: MosaicCellPoint): Float {
            val startX = cell.column * cell.tileSidePx
            val startY = cell.row * cell.tileSidePx
            val side = cell.tileSidePx
            // A cell that reaches past the canvas edge scores 0 instead of reading out of range.
            // Cells built from the integer grid always fit.
            if (side <= 0 || startX < 0 || startY < 0 ||
                startX + side > canvasSide || startY + side > canvasSide
            ) {
                return 0f
            }
            var total = 0
            val area = side * side
            for (dy in 0 until side) {
                val row = (startY + dy) * canvasSide + startX
                for (dx in 0 until side) {
                    total += ink[row + dx].toInt() and 0xff
                }
            }
            // Dividing by area times 255 maps an all-white cell to 1.0 and an all-black cell to
            // 0.0.
            return total / (area * 255f)
        }

        // endregion

        // region 爱心

        private object HeartGeometry {
            /**
             * The heart is the union of two circles of radius 0.66 centred at (±0.36, −0.28) and a
             * wedge running down to the tip at (0, 1). The v axis points down, so the tip is at
             * the bottom.
             */
            const val CIRCLE_CENTER_X = 0.36f
            const val CIRCLE_CENTER_Y = -0.28f
            const val CIRCLE_RADIUS = 0.66f
            const val TIP_Y = 1f

            private val tip: Pair<Float, Float> = 0f to TIP_Y
            /**
             * Worked out from the constants, the distance from the tip to the right centre is
             * about 1.33, and the tangent point lands near (0.82, 0.19). The left point mirrors it
             * at about (−0.82, 0.19).
             */
            val rightTangent: Pair<Float, Float> =
                tangentPoint(
                    from = tip,
                    circleCenter = CIRCLE_CENTER_X to CIRCLE_CENTER_Y,
                    radius = CIRCLE_RADIUS,
                    right = true,
                )
            val leftTangent: Pair<Float, Float> =
                tangentPoint(
                    from = tip,
                    circleCenter = -CIRCLE_CENTER_X to CIRCLE_CENTER_Y,
                    radius = CIRCLE_RADIUS,
                    right = false,
                )

            /**
             * This is the higher of the two tangent points in screen terms. The wedge only spans v
             * from here down to the tip, so its straight sides meet the circles where they touch
             * them.
             */
            val wedgeTop: Float get() = minOf(rightTangent.second, leftTangent.second)

            /** 用 [-1,1] 归一坐标系，u=x 右，v=y 下。 */
            fun contains(u: Float, v: Float): Boolean {
                // A point counts as inside when it lies in either circle or in the wedge. The
                // overlap between the parts needs no special handling.
                return inCircles(u, v) || inWedge(u, v)
            }

            private fun inCircles(u: Float, v: Float): Boolean {
                val rightDistance = hypot(
                    (u - CIRCLE_CENTER_X).toDouble(),
                    (v - CIRCLE_CENTER_Y).toDouble(),
                ).toFloat()
                val leftDistance = hypot(
                    (u + CIRCLE_CENTER_X).toDouble(),
                    (v - CIRCLE_CENTER_Y).toDouble(),
                ).toFloat()
                return rightDistance <= CIRCLE_RADIUS || leftDistance <= CIRCLE_RADIUS
            }

            private fun inWedge(u: Float, v: Float): Boolean {
                // Rows above the tangent points or below the tip are rejected before the cross
                // products run.
                if (v > tip.second || v < wedgeTop) return false
                val wedgeX = u - tip.first
                val wedgeY = v - tip.second
                val cross1 = (rightTangent.first - tip.first) * wedgeY -
                    (rightTangent.second - tip.second) * wedgeX
                val cross2 = (leftTangent.first - tip.first) * wedgeY -
                    (leftTangent.second - tip.second) * wedgeX
                // The signs of the two cross products place the point between the two edges. For
                // example, (0, 0.5) gives about −0.41 for the right edge and +0.41 for the left
                // edge, so it is inside.
                return cross1 <= 0f && cross2 >= 0f
            }

            private fun tangentPoint(
                from: Pair<Float, Float>,
                circleCenter: Pair<Float, Float>,
                radius: Float,
                right: Boolean,
            ): Pair<Float, Float> {
                val dx = circleCenter.first - from.first
                val dy = circleCenter.second - from.second
                val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // When the start point is inside or on the circle there is no tangent, and the
                // start point itself is returned.
                if (distance <= radius) return from
                // `theta` is the angle between the line to the centre and the tangent line. The
                // unit direction to the centre is rotated by ±theta and then stepped out by the
                // tangent length, √(d² − r²).
                val theta = asin((radius / distance).toDouble()).toFloat()
                val ux = dx / distance
                val uy = dy / distance
                val tangentDistance = sqrt((distance * distance) - (radius * radius))
                val sign = if (right) 1f else -1f
                val rotatedX = cos(theta) * ux - sign * sin(theta) * uy
                val rotatedY = sign * sin(theta) * ux + cos(theta) * uy
                return (from.first + tangentDistance * rotatedX) to (from.second + tangentDistance * rotatedY)
            }
        }

        fun heart(canvasSide: Int, tileSidePx: Int, targetCellCount: Int): MosaicMask {
            // A positive `tileSidePx` is expected here; unlike `glyph`, this builder does not
            // check for zero.
            val gridPerSide = canvasSide / tileSidePx
            val half = canvasSide / 2f
            val inside = ArrayList<MosaicCellPoint>()
            for (row in 0 until gridPerSide) {
                for (col in 0 until gridPerSide) {
                    val cell = MosaicCellPoint(col, row, tileSidePx)
                    // Cell centres are mapped from pixels to the −1..1 frame, so the heart fills
                    // the whole canvas whatever its size.
                    val u = (cell.centerX - half) / half
                    val v = (cell.centerY - half) / half
                    if (HeartGeometry.contains(u, v)) inside.add(cell)
                }
            }
            // Only when the heart holds more cells than the target are the outer cells dropped.
            // Sorting by depth keeps the inner cells and thins the outline evenly.
            val selected = if (inside.size > targetCellCount) {
                inside
                    .sortedByDescending { boundaryDepth(it, half) } // 边界深度从大到小 = 最内优先
                    .take(targetCellCount)
            } else inside
            return MosaicMask(template = MosaicTemplate.HEART, tileSidePx = tileSidePx, canvasSide = canvasSide, cells = selected)
        }

        /**
         * 格子中心在心形内的深度（归一坐标系）：两圆取“半径 - 到圆心距离”的较大者，
         * 楔形区内取到两条切线边的有向距离的较小者，最终取两者较大值。越大越靠内。
         */
        private fun boundaryDepth(cell: MosaicCellPoint, half: Float): Float {
            val u = (cell.centerX - half) / half
            val v = (cell.centerY - half) / half
            // 圆部分：到左右两圆边界的深度，取较深者
            val rightFigure = HeartGeometry.CIRCLE_RADIUS -
                hypot(
                    (u - HeartGeometry.CIRCLE_CENTER_X).toDouble(),
                    (v - HeartGeometry.CIRCLE_CENTER_Y).toDouble(),
                ).toFloat()
            val leftFigure = HeartGeometry.CIRCLE_RADIUS -
                hypot(
                    (u - (-HeartGeometry.CIRCLE_CENTER_X)).toDouble(),
                    (v - HeartGeometry.CIRCLE_CENTER_Y).toDouble(),
                ).toFloat()
            // Inside a circle this value is positive and grows towards the centre; outside both
            // circles it is negative.
            val cluster = maxOf(rightFigure, leftFigure)

            // 楔形部分：以底尖 (0, TIP_Y) 为起点，到两条切线边的有向距离
            val wedgeInside =
                if (v <= HeartGeometry.TIP_Y && v >= HeartGeometry.wedgeTop) {
                    val right = HeartGeometry.rightTangent
                    val left = HeartGeometry.leftTangent
                    val dv = v - HeartGeometry.TIP_Y
                    // The tip's x is 0, so the tangent x values serve directly as edge directions.
                    // These are the same cross products as in `inWedge`, here using the tip
                    // offset.
                    val rightCross = right.first * dv - (right.second - HeartGeometry.TIP_Y) * u
                    val leftCross = left.first * dv - (left.second - HeartGeometry.TIP_Y) * u
                    // Dividing by the edge lengths turns the cross products into signed
                    // perpendicular distances. The right one is negated so that inside is positive
                    // for both edges, and the nearer edge sets the depth.
                    minOf(
                        -rightCross / hypot(
                            right.first.toDouble(),
                            (right.second - HeartGeometry.TIP_Y).toDouble(),
                        ).toFloat(),
                        leftCross / hypot(
                            left.first.toDouble(),
                            (left.second - HeartGeometry.TIP_Y).toDouble(),
                        ).toFloat(),
                    )
                } else {
                    -Float.MAX_VALUE
                }
            // Outside the wedge band the wedge term is −Float.MAX_VALUE, so the circle depth alone
            // decides.
            return maxOf(cluster, wedgeInside)
        }

        // endregion

        // region 大字 BIG_TEXT

        /** 按模板 effectiveAreaRatio 取画布中部的水平带，上下留白相等。 */
        fun bigText(canvasSide: Int, tileSidePx: Int, targetCellCount: Int): MosaicMask {
            // Given a ratio of 0.6 on a 1000 px canvas, visible is 600, the band runs from 200 to
            // 800, and cells whose centre is in [200, 800) are kept. Every column is kept, so the
            // band spans the full width.
            val visible = canvasSide * MosaicTemplate.BIG_TEXT.effectiveAreaRatio
            val padding = (canvasSide - visible) / 2.0
            val top = padding
            val bottom = top + visible
            val gridPerSide = canvasSide / tileSidePx
            val inside = ArrayList<MosaicCellPoint>()
            for (row in 0 until gridPerSide) {
                for (col in 0 until gridPerSide) {
                    val cell = MosaicCellPoint(col, row, tileSidePx)
                    val cy = cell.centerY.toDouble()
                    if (cy < top || cy >= bottom) continue
                    inside.add(cell)
                }
            }
            val selected = if (inside.size > targetCellCount) {
                trimBigText(inside, canvasSide, targetCellCount)
            } else inside
            return MosaicMask(
                template = MosaicTemplate.BIG_TEXT,
                tileSidePx = tileSidePx,
                canvasSide = canvasSide,
                cells = selected,
            )
        }

        /** 从最外侧的列向中间对称删格，直到剩 [targetCellCount] 个。 */
        private fun trimBigText(
            inside: List<MosaicCellPoint>,
            canvasSide: Int,
            targetCellCount: Int,
        ): List<MosaicCellPoint> {
            // These are the distinct columns in left-to-right order. Trimming walks them from both
            // ends by index.
            val columns = inside.map { it.column }.toSet().sorted()
            val columnCount = columns.size
            // The cell size comes from the cells themselves; with an empty list, 1 keeps the
            // division defined.
            val tile = inside.firstOrNull()?.tileSidePx ?: 1
            // Each removed cell is keyed as row × perSide + column. This key is unique because
            // every column is below perSide.
            val perSide = canvasSide / tile
            var remaining = inside.size - targetCellCount
            val used = HashSet<Int>()

            // 待删数与列数都为奇数时，先删中间列的中间一格，剩下的就能左右成对删除。
            if (remaining % 2 == 1 && columnCount % 2 == 1) {
                // For example, 5 columns × 4 rows with a target of 13 leaves 7 to remove. The
                // middle column loses its row at index 2 of 4, which leaves 6.
                val centerCol = columns[columnCount / 2]
                val columnCells = inside
                    .filter { it.column == centerCol }
                    .map { it.row }
                    .sorted()
                if (columnCells.isNotEmpty()) {
                    val centerRow = columnCells[columnCells.size / 2]
                    used.add(centerRow * perSide + centerCol)
                    remaining--
                }
            }

            // 从最外两列向内成对削：每列削 remaining/2 格，上下端交替。
            var startCol = 0
            var endCol = columnCount - 1
            // Continuing the example, half = 3, so the first and last columns each lose their top
            // row, their bottom row and then their second row, which brings remaining to 0.
            while (remaining > 0 && startCol < endCol) {
                val half = remaining / 2
                // With one cell left the pair step cannot split it, so the loop ends and the final
                // loop removes it.
                if (half <= 0) break
                val leftColumn = columns[startCol]
                val rightColumn = columns[endCol]
                val colCells = inside.filter { it.column == leftColumn }
                    .map { it.row }.sorted()
                val colEnd = inside.filter { it.column == rightColumn }
                    .map { it.row }.sorted()
                val trimmed = removedRowsSymmetric(leftColumn, colCells, half, perSide)
                val trimmedEnd = removedRowsSymmetric(rightColumn, colEnd, half, perSide)
                used.addAll(trimmed)
                used.addAll(trimmedEnd)
                // The count is taken from what was actually removed, because a column shorter than
                // `half` gives up all its rows and leaves the rest for later columns.
                remaining -= trimmed.size + trimmedEnd.size
                startCol++
                endCol--
            }

            // 收尾：仍有剩余时，从当前列起逐列削掉剩余格数
            while (remaining > 0 && startCol < columnCount) {
                // Columns are taken from the current index onward, one at a time, until the count
                // is met or the columns run out.
                val column = columns[startCol]
                val colCells = inside.filter { it.column == column }.map { it.row }.sorted()
                val trimmed = removedRowsSymmetric(column, colCells, remaining, perSide)
                used.addAll(trimmed)
                remaining -= trimmed.size
                startCol++
            }
            // The input's row and column order is kept; only the keyed cells are dropped.
            return inside.filter { it.row * perSide + it.column !in used }
        }

        private fun removedRowsSymmetric(
            column: Int,
            rows: List<Int>,
            count: Int,
            gridPerSide: Int,
        ): Set<Int> {
            // Removal alternates between the top and bottom rows of the column, working inward.
            // The set keeps that order, and a count larger than the column removes every row.
            val used = LinkedHashSet<Int>()
            var remaining = count
            var low = 0
            var high = rows.lastIndex
            while (remaining > 0 && low <= high) {
                // `rows` must be sorted ascending, so `low` and `high` are the topmost and
                // bottommost cells still left.
                used.add(rows[low] * gridPerSide + column)
                low++
                remaining--
                if (remaining > 0 && low <= high) {
                    used.add(rows[high] * gridPerSide + column)
                    high--
                    remaining--
                }
            }
            return used
        }

        // endregion
    }
}
