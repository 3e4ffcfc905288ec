/*
 * Lays out a memoir (title, byline, text and image blocks, optional brand tail card) and paints it
 * onto Android Canvas bitmaps, as one long image, a grid-paginated set or an XHS-paginated set of
 * fixed 1440-pixel pages. Every export first calls rowGroups, which measures each piece as a
 * RowMetrics: a StaticLayout height for text, a height from decoded bounds for images, and a
 * planned height for the tail card. rowGroups then bundles the rows into RowGroups, keeping an
 * image together with its caption. Each export chooses which groups go on which bitmap, placeRows
 * stacks them from a 48-pixel top margin with kind-dependent gaps, and renderCpu draws them. The
 * paginators only see group heights and the spacing values, so these numbers must stay consistent
 * with placeRows.
 */
package com.sysatra.feature.socialpublish.memoir.export

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.memoir.domain.MemoirExportBranding
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGridPagination
import com.sysatra.feature.socialpublish.memoir.domain.MemoirShareExportSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirXhsPagination
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.roundToInt

/**
 * 回忆录 → 分享图（Android Canvas 渲染，默认 1080 像素宽）。
 *
 * 骨架：标题 → 署名行 → 时间线块（段落 / 题图 + caption）→ 品牌尾卡。
 * 支持单张长图、宫格分页与小红书分页三种导出。
 */
object MemoirLongImageRenderer {

    /** 行类型。 */
    sealed class RowKind {
        data class Heading(val text: String) : RowKind()
        data class Byline(val text: String) : RowKind()
        data class Paragraph(val text: String) : RowKind()
        data class Image(val assetId: String) : RowKind()
        data class Caption(val text: String) : RowKind()
        /** 品牌尾卡。 */
        data class TailCard(val branding: MemoirExportBranding) : RowKind()
    }

    /**
     * height is the row's own extent in canvas pixels, excluding the gaps around it; flushGroup
     * and placeRows add those gaps from spacing.
     */
    data class RowMetrics(
        val kind: RowKind,
        val height: Float,
        /** 文本/caption 行的 StaticLayout；image / tail card 行 null。 */
        val layout: StaticLayout? = null,
    )

    /**
     * Puts every group on one canvas whose height is the last row's bottom plus a 48-pixel bottom
     * margin, e.g. a last row at y=2000 with height 300 gives 2348. The TooTall check runs before
     * any bitmap is allocated.
     */
    fun render(
        title: String,
        branding: MemoirExportBranding?,
        blocks: List<ArticleBlock>,
        imageBytesByAssetId: Map<String, ByteArray>,
        canvasWidth: Float = 1080f,
    ): Bitmap {
        val rows = rowGroups(title, branding, blocks, imageBytesByAssetId, canvasWidth)
            .ifEmpty { throw MemoirLongImageRendererError.NoContent }
        val items = placeRows(rows, 48f, canvasWidth)
        /**
         * Each RowGroup holds at least one row because flushGroup skips empty groups, so a
         * non-empty rows list always yields placed items here.
         */
        val lastRow = items.lastOrNull() ?: throw MemoirLongImageRendererError.NoContent
        val canvasHeight = lastRow.y + lastRow.row.height + 48f
        if (canvasHeight > 24000f) {
            throw MemoirLongImageRendererError.TooTall(canvasHeight)
        }
        return renderCpu(items, canvasHeight, imageBytesByAssetId, canvasWidth)
    }

    /**
     * Returns one bitmap per page of MemoirGridPagination's plan. Each page is placed afresh from
     * y=48 and sized to its own content plus 48; a page with no rows gets a 96-pixel blank canvas.
     */
    fun renderGrid(
        title: String,
        branding: MemoirExportBranding?,
        blocks: List<ArticleBlock>,
        imageBytesByAssetId: Map<String, ByteArray>,
        canvasWidth: Float = 1080f,
    ): List<Bitmap> {
        val rows = rowGroups(title, branding, blocks, imageBytesByAssetId, canvasWidth)
            .ifEmpty { throw MemoirLongImageRendererError.NoContent }
        // Entry i-1 is the gap between group i-1 and group i. It is taken from the same row pair
        // (last row above, first row below) that placeRows uses, so the planned heights match the
        // drawn ones.
        val rowSpacings = (1 until rows.size).map { i ->
            spacing(rows[i - 1].rows.last().kind, rows[i].rows.first().kind)
        }
        val pagination = MemoirGridPagination.makePlan(rows.map { it.height }, rowSpacings)
        return pagination.pages.map { pageRowIndices ->
            val pageRows = pageRowIndices.map { rows[it] }
            val items = placeRows(pageRows, 48f, canvasWidth)
            val lastRow = items.lastOrNull()
            val pageHeight = if (lastRow != null) lastRow.y + lastRow.row.height + 48f
                             else 48f * 2
            renderCpu(items, pageHeight, imageBytesByAssetId, canvasWidth)
        }
    }

    /**
     * 小红书精简版导出：按文本行切分页面，每页一张 1440 像素高的图，最多 18 页。
     * 行级 greedy 分页。
     */
    fun renderXhs(
        title: String,
        branding: MemoirExportBranding?,
        blocks: List<ArticleBlock>,
        imageBytesByAssetId: Map<String, ByteArray>,
        imagePixelSizeByAssetId: Map<String, Pair<Int, Int>>,
        canvasWidth: Float = 1080f,
    ): List<Bitmap> {
        val rows = rowGroups(title, branding, blocks, imageBytesByAssetId, canvasWidth)
            .ifEmpty { throw MemoirLongImageRendererError.NoContent }

        // XHS 版本：段落行按 StaticLayout line 拆分，便于“行级分页”；
        // 图片 / 题字 / 尾卡等原子 block。
        val xhsBlocks: List<MemoirXhsPagination.Block> = rows.map { group ->
            val first = group.rows.first()
            val layout = first.layout
            // Only a group made of a single paragraph row may split across pages; its block lists
            // one height per layout line. Images with captions, headings, bylines and the tail
            // card move as whole blocks.
            if (first.kind is RowKind.Paragraph && group.rows.size == 1 && layout != null) {
                MemoirXhsPagination.Block.lines(
                    (0 until layout.lineCount).map { layout.getLineBottom(it).toFloat() - layout.getLineTop(it) },
                )
            } else {
                MemoirXhsPagination.Block.atomic(group.height)
            }
        }
        val rowSpacings = (1 until rows.size).map { i ->
            spacing(rows[i - 1].rows.last().kind, rows[i].rows.first().kind)
        }
        // 18 is the page cap. The paginator's two failures are rethrown as renderer errors, and
        // TooManyPages keeps its needed and max counts.
        val pagination = try {
            MemoirXhsPagination.makePlan(
                xhsBlocks,
                rowSpacings,
                MemoirShareExportSpec.XHS_PAGE_CONTENT_HEIGHT_PX,
                18,
            )
        } catch (e: MemoirXhsPagination.Failure.TooManyPages) {
            throw MemoirLongImageRendererError.XhsPageLimitExceeded(e.needed, e.max)
        } catch (_: MemoirXhsPagination.Failure.BlockTooTall) {
            throw MemoirLongImageRendererError.XhsBlockTooTall
        }

        // Each Piece names a group by blockIndex plus a line range. Unknown indices and empty
        // ranges drop out through mapNotNull, and every page is a fixed 1440-pixel canvas however
        // much content it holds.
        return pagination.pages.map { pageLines ->
            val pageRows = pageLines.mapNotNull { xhsPageGroup(rows.getOrNull(it.blockIndex), it, canvasWidth) }
            val items = placeRows(pageRows, 48f, canvasWidth)
            renderCpu(items, 1440f, imageBytesByAssetId, canvasWidth)
        }
    }

    /** 段落组只取本页分到的那几行；其它组原样返回。 */
    private fun xhsPageGroup(group: RowGroup?, piece: MemoirXhsPagination.Piece, canvasWidth: Float): RowGroup? {
        // Groups other than a lone paragraph row are returned unchanged, so pieces of atomic
        // blocks never cut them.
        if (group == null) return null
        val row = group.rows.first()
        val layout = row.layout
        if (row.kind !is RowKind.Paragraph || group.rows.size != 1 || layout == null) return group
        val start = piece.lineStart
        // lineEndExclusive is clamped to the layout's line count, so a range past the last line
        // still ends at the paragraph's end.
        val end = piece.lineEndExclusive.coerceAtMost(layout.lineCount)
        // A piece that covers the whole paragraph reuses the measured group instead of laying it
        // out again.
        if (start == 0 && end == layout.lineCount) return group
        if (start >= end) return null
        val text = layout.text.subSequence(layout.getLineStart(start), layout.getLineEnd(end - 1)).toString()
        val part = textRow(RowKind.Paragraph(text), bodyPaint(), canvasWidth - 128f, 12f)
        return RowGroup(listOf(part), part.height)
    }

    // ----- 把 block 组拍平成 row list + 位置 -----

    /** 一个"逻辑段落组"：文字块单独一组；image 与其后的 caption 合组。*/
    data class RowGroup(val rows: List<RowMetrics>, val height: Float)

    private data class PlacedRow(val row: RowMetrics, val y: Float)

    internal fun rowGroups(
        title: String,
        branding: MemoirExportBranding?,
        blocks: List<ArticleBlock>,
        imageBytesByAssetId: Map<String, ByteArray>,
        canvasWidth: Float,
    ): List<RowGroup> {
        // 左右各留 64f，与 renderCpu 的 x 偏移对齐。
        val maxTextWidth = canvasWidth - 128f
        /**
         * Rows are collected in drawing order and only grouped at the end by groupRows.
         */
        val out = mutableListOf<RowMetrics>()

        // 标题行
        val trimmedTitle = title.trim()
        if (trimmedTitle.isNotEmpty()) {
            out += textRow(RowKind.Heading(trimmedTitle), headingPaint(), maxTextWidth, 10f)
        }
        // 署名行
        branding?.byline?.takeIf { it.isNotBlank() }?.let {
            out += textRow(RowKind.Byline(it), bylinePaint(), maxTextWidth, 4f)
        }
        // 时间线块
        for (block in blocks) {
            // An image block always produces an image row, even without bytes, and its trimmed
            // caption follows it only when non-empty.
            if (block.kind == "image") {
                val assetId = block.imageAssetId ?: ""
                val bytes = imageBytesByAssetId[assetId]
                // The row's height is fixed here, before any pixels are decoded; renderCpu later
                // fills this slot with aspect-fill cropping.
                val cappedHeight = imageDisplay(bytes)
                out += RowMetrics(RowKind.Image(assetId), cappedHeight)
                val caption = block.caption?.trim() ?: ""
                if (caption.isNotEmpty()) {
                    out += textRow(RowKind.Caption(caption), captionPaint(), maxTextWidth, 4f)
                }
            } else {
                // Any non-image block is treated as text; blank text after trimming produces no
                // row.
                val text = block.text?.trim() ?: ""
                if (text.isNotEmpty()) {
                    out += textRow(RowKind.Paragraph(text), bodyPaint(), maxTextWidth, 12f)
                }
            }
        }
        // 品牌尾卡：仅在传入 branding 时追加。
        if (branding != null) {
            // The tail card is the last row, so it always ends the final group.
            out += RowMetrics(RowKind.TailCard(branding), tailCardHeight(branding))
        }

        /**
         * An empty title, blank byline, no usable blocks and no branding together give an empty
         * list, which every export turns into NoContent.
         */
        if (out.isEmpty()) return emptyList()
        return groupRows(out)
    }

    private fun placeRows(rows: List<RowGroup>, topY: Float, canvasWidth: Float): List<PlacedRow> {
        val placed = mutableListOf<PlacedRow>()
        var y = topY
        var previous: RowKind? = null
        for (group in rows) {
            for (row in group.rows) {
                // A gap is added only between consecutive rows, across group boundaries too, and
                // never above the first row. For example, a Heading 70 high placed at y=48 puts
                // the Byline at 48+70+16=134.
                previous?.let { y += spacing(it, row.kind) }
                placed += PlacedRow(row, y)
                y += row.height
                previous = row.kind
            }
        }
        return placed
    }

    private fun groupRows(rows: List<RowMetrics>): List<RowGroup> {
        val out = mutableListOf<RowGroup>()
        val current = mutableListOf<RowMetrics>()
        for (row in rows) {
            // For Heading, Paragraph, Image, Caption, Paragraph, TailCard the groups become
            // [Heading], [Paragraph], [Image, Caption], [Paragraph], [TailCard]; a second Image
            // directly after an Image closes the first group.
            when (row.kind) {
                // caption 跟随上一组，不开新组。
                is RowKind.Caption -> current += row
                // image 开新组：先 flush 当前组。
                is RowKind.Image -> { flushGroup(current, out); current += row }
                // 文字行独立成组（段落可单独换页）。
                else -> {
                    flushGroup(current, out)
                    current += row
                    flushGroup(current, out)
                }
            }
        }
        flushGroup(current, out)
        return out
    }

    private fun flushGroup(current: MutableList<RowMetrics>, out: MutableList<RowGroup>) {
        if (current.isEmpty()) return
        var h = 0f
        // Group height includes the internal gaps, e.g. an Image 600 high plus a 14-pixel gap plus
        // a 40-pixel Caption gives 654.
        current.forEachIndexed { i, row ->
            if (i > 0) h += spacing(current[i - 1].kind, row.kind)
            h += row.height
        }
        // A copy is stored because current is cleared and reused for the next group.
        out += RowGroup(current.toList(), h)
        current.clear()
    }

    /**
     * The order of the checks decides overlaps: Caption→Image yields 36 because the caption rule
     * comes first, Heading→Image yields 32, and Paragraph→TailCard falls through to 36.
     */
    private fun spacing(above: RowKind, below: RowKind): Float = when {
        above is RowKind.Heading && below is RowKind.Byline -> 16f
        above is RowKind.Image && below is RowKind.Caption -> 14f
        above is RowKind.Caption -> 36f
        below is RowKind.Image -> 32f
        above is RowKind.Paragraph && below is RowKind.Paragraph -> 24f
        else -> 36f
    }

    private fun textRow(kind: RowKind, paint: TextPaint, width: Float, extraSpacing: Float): RowMetrics {
        // Image and TailCard kinds are never passed here; if one were, its layout would be empty
        // and its height 0.
        val text = when (kind) {
            is RowKind.Heading -> kind.text
            is RowKind.Byline -> kind.text
            is RowKind.Paragraph -> kind.text
            is RowKind.Caption -> kind.text
            else -> ""
        }
        val alignment = if (kind is RowKind.Caption) Layout.Alignment.ALIGN_CENTER
                        else Layout.Alignment.ALIGN_NORMAL
        // extraSpacing is added in pixels between lines with a multiplier of 1, and
        // includePad(false) leaves out font padding, so the layout height is just the line
        // metrics.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width.roundToInt())
            .setAlignment(alignment)
            .setLineSpacing(extraSpacing, 1f)
            .setIncludePad(false)
            .build()
        // The layout is kept so renderCpu, and xhsPageGroup through getLineStart and getLineEnd,
        // use exactly the measured line breaks.
        return RowMetrics(kind, layout.height.toFloat(), layout)
    }

    private fun imageDisplay(bytes: ByteArray?): Float {
        // Without bytes the slot is as tall as the content width is wide, i.e. square.
        if (bytes == null) return MemoirShareExportSpec.CONTENT_WIDTH_PX
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels, so the
        // call's return value is not needed.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val display = MemoirShareExportSpec.imageDisplay(opts.outWidth.toFloat(), opts.outHeight.toFloat())
        // When the spec returns no display size, the square fallback is used as for missing bytes.
        return display?.heightPx ?: MemoirShareExportSpec.CONTENT_WIDTH_PX
    }

    // ----- tail card -----

    private fun tailCardHeight(branding: MemoirExportBranding): Float {
        val plan = planTailCard(branding)
        return plan.height
    }

    private fun planTailCard(branding: MemoirExportBranding): TailCardPlan {
        // This is the card's content width minus the 40-pixel inset on each side, kept at least 1
        // because StaticLayout needs a positive width.
        val inner = (MemoirShareExportSpec.CONTENT_WIDTH_PX - 40f * 2).roundToInt().coerceAtLeast(1)
        val wordmark = centeredLayout(branding.wordmark, wordmarkPaint(), inner)
        val tagline = centeredLayout(branding.tagline, taglinePaint(), inner)
        val qrCaption = if (branding.showsQrCode) centeredLayout(branding.qrCaption, smallPaint(), inner) else null
        val storeHint = centeredLayout(branding.storeHint, smallPaint(), inner)

        // 上下内边距各 40f
        var h = 80f
        h += wordmark.height + 24f
        h += tagline.height + 24f
        if (branding.showsQrCode) {
            // The 296 pixels are the 240-pixel code plus 16 pixels of padding on each side (272)
            // plus a 24-pixel gap; drawTailCard advances by the same amount.
            h += 296f
            h += (qrCaption?.height ?: 0) + 24f
        }
        h += storeHint.height
        // drawTailCard walks the same sequence and gaps, so any change to an increment here must
        // be made there too, or the drawing overflows or leaves a gap in the card.
        return TailCardPlan(h, wordmark, tagline, qrCaption, storeHint)
    }

    /**
     * No extra line spacing, unlike textRow, so the tail card's text is tighter than body text.
     */
    private fun centeredLayout(text: String, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()

    /**
     * Paint factories build a new TextPaint on each call, so changes to one layout's paint never
     * reach another. letterSpacing is in ems.
     */
    private fun wordmarkPaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MemoirShareExportSpec.TAIL_CARD_WORDMARK_COLOR
        textSize = 40f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        letterSpacing = 0.15f
    }

    private fun taglinePaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MemoirShareExportSpec.TAIL_CARD_WORDMARK_COLOR
        textSize = 32f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    private fun smallPaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MemoirShareExportSpec.TAIL_CARD_SMALL_COLOR
        textSize = 26f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    /**
     * The height and the prepared layouts travel together so the drawn text matches the measured
     * height.
     */
    private data class TailCardPlan(
        val height: Float,
        val wordmark: StaticLayout,
        val tagline: StaticLayout,
        val qrCaption: StaticLayout?,
        val storeHint: StaticLayout,
    )

    // ----- 实际绘制 -----

    private fun renderCpu(
        placed: List<PlacedRow>,
        totalHeight: Float,
        imageBytesByAssetId: Map<String, ByteArray>,
        canvasWidth: Float,
    ): Bitmap {
        /**
         * Height is rounded and kept at least 1, since createBitmap rejects a zero dimension.
         */
        val bitmap = Bitmap.createBitmap(
            canvasWidth.roundToInt(),
            maxOf(1, totalHeight.roundToInt()),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(251, 248, 244))

        /**
         * The same 64-pixel left margin that rowGroups subtracts from the text width.
         */
        val x = 64f
        for (item in placed) {
            val kind = item.row.kind
            when (kind) {
                is RowKind.Heading, is RowKind.Byline, is RowKind.Paragraph, is RowKind.Caption -> {
                    // StaticLayout draws from its own origin, so the canvas is moved to the row's
                    // top-left and restored afterwards.
                    canvas.save()
                    canvas.translate(x, item.y)
                    item.row.layout?.draw(canvas)
                    canvas.restore()
                }
                is RowKind.Image -> {
                    // A missing or undecodable image leaves its reserved slot showing the
                    // background.
                    val bytes = imageBytesByAssetId[kind.assetId] ?: continue
                    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                    // aspect-fill：取 scale = max(dstW/srcW, dstH/srcH)，居中裁剪到目标，
                    //   并用 clipPath 圆角。
                    val dstRect = RectF(
                        x,
                        item.y,
                        x + MemoirShareExportSpec.CONTENT_WIDTH_PX,
                        item.y + item.row.height,
                    )
                    val clipPath = Path().apply {
                        addRoundRect(
                            dstRect,
                            34f,
                            34f,
                            Path.Direction.CW,
                        )
                    }
                    canvas.save()
                    canvas.clipPath(clipPath)
                    // Aspect-fill scale: a 1000×500 source in a 900×600 slot gives max(0.9, 1.2) =
                    // 1.2, so it is drawn 1200×600 and centered, and the 150 pixels overflowing on
                    // each side are clipped by the rounded path.
                    val scale = maxOf(
                        dstRect.width() / src.width,
                        dstRect.height() / src.height,
                    )
                    val scaledW = src.width * scale
                    val scaledH = src.height * scale
                    val dx = dstRect.centerX() - scaledW / 2f
                    val dy = dstRect.centerY() - scaledH / 2f
                    canvas.drawBitmap(
                        src,
                        null,
                        RectF(dx, dy, dx + scaledW, dy + scaledH),
                        null,
                    )
                    canvas.restore()
                    // Each decoded source is freed right after drawing, so only one full image is
                    // held at a time.
                    src.recycle()
                }
                is RowKind.TailCard -> drawTailCard(canvas, kind.branding, item.y, x)
            }
        }
        return bitmap
    }

    private fun drawTailCard(
        canvas: Canvas,
        branding: MemoirExportBranding,
        top: Float,
        x: Float,
    ) {
        val w = MemoirShareExportSpec.CONTENT_WIDTH_PX
        val inset = 40f
        // The plan is rebuilt from the same branding, so its height equals the one reserved by
        // tailCardHeight during layout.
        val plan = planTailCard(branding)
        val height = plan.height

        val cardRect = RectF(x, top, x + w, top + height)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MemoirShareExportSpec.TAIL_CARD_FILL_COLOR
        }
        // The fill is drawn first and the 2-pixel stroke over it on the same rect and radii.
        canvas.drawRoundRect(cardRect, 28f, 28f, cardPaint)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MemoirShareExportSpec.TAIL_CARD_BORDER_COLOR
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        canvas.drawRoundRect(cardRect, 28f, 28f, borderPaint)

        val tx = x + inset
        var ty = top + inset

        // wordmark
        canvas.save(); canvas.translate(tx, ty); plan.wordmark.draw(canvas); canvas.restore()
        ty += plan.wordmark.height + 24f

        // tagline
        canvas.save(); canvas.translate(tx, ty); plan.tagline.draw(canvas); canvas.restore()
        ty += plan.tagline.height + 24f

        // QR code（如果有）
        if (branding.showsQrCode) {
            val qr = encodeQr(MemoirExportBranding.QR_PAYLOAD, 240f.roundToInt())
            val qrPadding = 16f
            val qrSize = 240f + qrPadding * 2
            // The QR box is centered across the full card width, not the inset text area.
            val qrLeft = x + (w - qrSize) / 2f
            val qrRect = RectF(qrLeft, ty, qrLeft + qrSize, ty + qrSize)
            canvas.drawRoundRect(qrRect, 12f, 12f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            // When encoding fails, the white rounded box is still drawn, with no code inside.
            qr?.let {
                canvas.drawBitmap(it, null, RectF(
                    qrRect.left + qrPadding, qrRect.top + qrPadding,
                    qrRect.right - qrPadding, qrRect.bottom - qrPadding), null)
            }
            // QR 框 272f + 下方留白 24f
            ty += 296f
            // qrCaption exists only when showsQrCode is true, which matches this branch.
            plan.qrCaption?.let {
                canvas.save(); canvas.translate(tx, ty); it.draw(canvas); canvas.restore()
                ty += it.height + 24f
            }
        }

        // store hint
        canvas.save(); canvas.translate(tx, ty); plan.storeHint.draw(canvas); canvas.restore()
    }

    /**
     * ZXing QRCodeWriter → Bitmap。任何 ZXing 抛错都降级返回 null，
     * 让调用侧跳过 QR 叠加——图仍出，caption 与底部 hint 还在。
     */
    private fun encodeQr(text: String, size: Int): Bitmap? = runCatching {
        // A margin of 0 drops the quiet zone; the 16-pixel white padding drawn by drawTailCard
        // surrounds the code instead.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
        )
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (yy in 0 until size) {
            for (xx in 0 until size) {
                // The code is copied one pixel at a time, 57,600 setPixel calls for the 240-pixel
                // size used here.
                bmp.setPixel(xx, yy, if (matrix[xx, yy]) Color.BLACK else Color.WHITE)
            }
        }
        bmp
    }.getOrNull()

    // ----- paint 工厂 -----

    private fun headingPaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // Heading and body share the dark text color; captions and bylines use a lighter brown and
        // smaller sans-serif type.
        color = Color.rgb(44, 36, 25)
        textSize = 56f
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }

    private fun bodyPaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(44, 36, 25)
        textSize = 34f
        typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
    }

    private fun captionPaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(107, 94, 82)
        textSize = 28f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    private fun bylinePaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(107, 94, 82)
        textSize = 26f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }
}
