/*
 * Turns timeline year groups into poster bitmaps, encodes each as JPEG and hands them to
 * MediaStoreAlbumExporter, returning how many files it added. export resolves the localized
 * strings and stats, then calls renderSelection, which builds the content items, an optional year
 * map and the split of items into sheets, and draws each sheet through renderSheet. renderSheet
 * calls drawRow once per trip row, and drawRow gets its thumbnails from decodeThumb. Each bitmap
 * is recycled by the step that last needs it: thumbnails right after they are drawn, the map after
 * every sheet is rendered, and sheets after they are encoded.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log

import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.common.MediaStoreThumbnailLoader
import com.sysatra.feature.common.ShareVideoDurationFormatter
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.MemoirMediaKind
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterContentBuilder
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterContentItem
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportFileName
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterExportMode
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterLayout
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterRowCountText
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterRowModel
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterSheetBudget
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterSheetPacker
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearLabel
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearMapPresenter
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearStats

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a year-range timeline to JPEG sheets and inserts them into the
 * MediaStore `SysaTra` folder so they show up in the system Gallery.
 * Returns the number of newly-added JPEGs (0 when nothing was written).
 *
 * Sheets are: header (brand + section + years + stats) → year map (first
 * sheet only) → year headers → trip rows → footer. Each sheet is 720 wide.
 */
@Singleton
class TimelinePosterExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val albumExporter: MediaStoreAlbumExporter
) {
    /**
     * Runs entirely on Dispatchers.IO and returns 0 at three points: no year group has rows, no
     * sheet encoded to bytes, or the album writer added nothing. Otherwise it returns
     * result.added. hostContext is used only for the map render, while every string comes from the
     * injected application context.
     */
    suspend fun export(
        groups: List<TimelinePosterYearGroup>,
        thumbs: Map<String, MemoirThumbProjection>,
        mode: TimelinePosterExportMode,
        clusters: List<MemoryCityCluster>,
        hostContext: Context = context
    ): Int = withContext(Dispatchers.IO) {
        val brand = context.getString(R.string.memoir_poster_app_name)
        val section = context.getString(R.string.memoir_timeline_footprint_section)
        val footer = context.getString(R.string.memoir_poster_footer_cta, brand)
        val unplacedLabel = context.getString(R.string.memoir_timeline_unplaced)
        // Empty groups are dropped before stats, year labels and rendering, so a year with no rows
        // gets no header on the poster and no entry in the year text.
        val nonEmptyGroups = groups.filter { it.rows.isNotEmpty() }
        if (nonEmptyGroups.isEmpty()) {
            Log.e(TAG, "export produced no rows years=${groups.map { it.year }}")
            return@withContext 0
        }

        val stats = TimelinePosterYearStats.compute(nonEmptyGroups.flatMap { it.rows })
        // The split string is chosen only when at least one video exists. For example, 3 trips, 40
        // photos and 0 videos use the two-argument memoir_poster_stats form.
        val statsText = if (stats.videoCount > 0) {
            context.getString(
                R.string.memoir_poster_stats_split,
                stats.tripCount,
                stats.photoCount,
                stats.videoCount
            )
        } else {
            context.getString(
                R.string.memoir_poster_stats,
                stats.tripCount,
                stats.photoCount
            )
        }
        val headerYearText = TimelinePosterYearLabel.text(
            years = nonEmptyGroups.map { it.year },
            listSeparator = context.getString(R.string.memoir_poster_years_list_separator),
            rangeSeparator = context.getString(R.string.memoir_poster_years_range_separator)
        )

        val bitmaps = renderSelection(
            hostContext,
            nonEmptyGroups,
            headerYearText,
            statsText,
            thumbs,
            mode,
            clusters,
            brand,
            section,
            footer,
            unplacedLabel
        )

        // The smallest year names every page, whatever order the groups arrive in. For example,
        // groups for 2021 and 2019 give firstYear 2019.
        val firstYear = nonEmptyGroups.minOf { it.year }
        // Each sheet bitmap is recycled as soon as it is encoded, so at most one sheet's JPEG work
        // holds extra memory at a time. Sheets whose encode yields null are skipped, and the
        // surviving pages keep their original index in the fingerprint.
        val jpegItems = bitmaps.mapIndexedNotNull { index, bitmap ->
            val bytes = encode(bitmap, mode)
            bitmap.recycle()
            bytes?.let {
                MediaStoreAlbumExporter.JpegExportItem(
                    fingerprintId = TimelinePosterExportFileName.fingerprint(
                        year = firstYear,
                        pageIndex = index,
                        salt = System.nanoTime()
                    ),
                    jpegBytes = it
                )
            }
        }
        if (jpegItems.isEmpty()) {
            Log.e(TAG, "export produced no jpegs years=${nonEmptyGroups.map { it.year }}")
            return@withContext 0
        }

        val result = albumExporter.writeJpegBytesToFolder(jpegItems, folderName = "SysaTra")
        // A zero result is only logged, and the counts of existing and failed items are kept for
        // diagnosis. The caller sees just the 0 return.
        if (result.added == 0) {
            Log.e(
                TAG,
                "export write failed years=${groups.map { it.year }} added=${result.added} exists=${result.alreadyExists} failed=${result.failed}"
            )
        }
        result.added
    }

    /**
     * Builds the content items and the year map, asks TimelinePosterSheetPacker for the item
     * indices on each sheet, and renders one bitmap per sheet. The returned bitmaps belong to the
     * caller, which must recycle them.
     */
    private suspend fun renderSelection(
        hostContext: Context,
        groups: List<TimelinePosterYearGroup>,
        headerYearText: String,
        statsText: String,
        thumbs: Map<String, MemoirThumbProjection>,
        mode: TimelinePosterExportMode,
        clusters: List<MemoryCityCluster>,
        brand: String,
        section: String,
        footer: String,
        unplacedLabel: String
    ): List<Bitmap> {
        // Row heights and keepWithNext flags are read from the same contentItems list, so index i
        // in both lists and in the packer's output refers to the same item.
        val contentItems = TimelinePosterContentBuilder.items(groups, unplacedLabel)
        val rowHeights = contentItems.map { it.height }
        val allRows = groups.flatMap { it.rows }
        val yearStops = TimelinePosterYearMapPresenter.stops(
            years = groups.map { it.year }.toSet(),
            rows = allRows,
            clusters = clusters
        )
        // Renders the map at 3x only when there are stops to show. The 0f branch is never passed
        // on, because make is called only when stops exist.
        val mapScale = if (yearStops.isEmpty()) 0f else 3f
        val mapImage = if (yearStops.isNotEmpty()) {
            try {
                TimelinePosterYearMapImage.make(hostContext, yearStops, renderScale = mapScale)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "year map render failed years=${groups.map { it.year }}",
                    e
                )
                null
            }
        } else {
            null
        }
        // The first-page extra height follows whether the map bitmap actually exists, not whether
        // stops were found. This keeps the packer's budget matched to what renderSheet draws.
        val mapHeight = if (mapImage != null) TimelinePosterLayout.mapSectionHeight else 0f
        val sheets = TimelinePosterSheetPacker.pack(
            rowHeights = rowHeights,
            headerHeight = TimelinePosterLayout.headerHeight,
            firstPageExtraHeight = mapHeight,
            footerHeight = TimelinePosterLayout.footerHeight,
            maxSheetHeight = mode.maxSheetLogicalHeight,
            keepWithNext = contentItems.map { it.keepWithNext }
        )

        // Only sheet 0 receives the map, which matches the firstPageExtraHeight given to the
        // packer.
        val rendered = sheets.mapIndexed { sheetIndex, sheetIndices ->
            val pageItems = sheetIndices.map { contentItems[it] }
            renderSheet(
                headerYearText,
                statsText,
                brand,
                section,
                footer,
                pageItems,
                thumbs,
                mapImage.takeIf { sheetIndex == 0 }
            )
        }
        // The map can be recycled only here, after every sheet has been drawn, because sheet 0
        // draws from it during the mapIndexed loop.
        mapImage?.recycle()
        return rendered
    }

    /**
     * Draws one sheet in logical units: header text, the optional map, year headers and rows, the
     * timeline dots and axis, then the footer. The bitmap is sized to the summed logical height
     * times a render scale from TimelinePosterSheetBudget.
     */
    private fun renderSheet(
        headerYearText: String,
        statsText: String,
        brand: String,
        section: String,
        footer: String,
        items: List<TimelinePosterContentItem>,
        thumbs: Map<String, MemoirThumbProjection>,
        mapImage: Bitmap?
    ): Bitmap {
        val mapInset = if (mapImage != null) TimelinePosterLayout.mapSectionHeight else 0f
        // sumOf has no Float overload, so the heights are summed as Double and converted back.
        val contentH = items.sumOf { it.height.toDouble() }.toFloat()
        val logicalHeight = (
            TimelinePosterLayout.headerHeight +
                mapInset +
                contentH +
                TimelinePosterLayout.footerHeight
            )
        // The canvas is scaled by renderScale, so all later coordinates stay in the 720-wide
        // logical space while the pixel size follows the budget. For example, a scale of 2 and a
        // logical height of 1500 give a 1440 by 3000 pixel bitmap.
        val renderScale = TimelinePosterSheetBudget.resolvedRenderScale(logicalHeight)
        // coerceAtLeast(1) keeps both dimensions positive, because Bitmap.createBitmap rejects a
        // width or height of zero.
        val phyW = (720f * renderScale).toInt().coerceAtLeast(1)
        val phyH = (logicalHeight * renderScale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(phyW, phyH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { scale(renderScale, renderScale) }

        canvas.drawColor(0xFFFBF8F4.toInt())

        val brandPaint = textPaint(13f, 0xFFC4774A.toInt()).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val sectionPaint = textPaint(13f, 0xFF9A8B7E.toInt())
        val headerYearPaint = textPaint(34f, 0xFF2C2419.toInt(), Typeface.BOLD)
        val headerPaint = textPaint(26f, 0xFF2C2419.toInt(), Typeface.BOLD)
        val statsPaint = textPaint(15f, 0xFF6B5E52.toInt())
        val rowTitlePaint = textPaint(17f, 0xFF2C2419.toInt(), Typeface.BOLD)
        val rowSubPaint = textPaint(13f, 0xFF6B5E52.toInt())
        val dateBarPaint = textPaint(13f, 0xFF6B5E52.toInt())
        val countPaint = textPaint(13f, 0xFF9A8B7E.toInt())
        val footerPaint = textPaint(12f, 0xFF9A8B7E.toInt())
        val watermarkPaint = textPaint(11f, Color.WHITE, Typeface.BOLD)
        val axisLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8E0D6.toInt()
            strokeWidth = TimelinePosterLayout.axisLineWidth
        }
        val tripDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFC4774A.toInt()
        }
        val photoBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8E0D6.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }

        // Header.
        canvas.drawText(brand, 64f, 28f + baseline(brandPaint), brandPaint)
        // Each header line passes the top of its text plus baseline(paint), so 28, 52, 78 and 125
        // are text tops below the sheet top, not baselines.
        canvas.drawText(section, 64f, 52f + baseline(sectionPaint), sectionPaint)
        canvas.drawText(headerYearText, 64f, 78f + baseline(headerYearPaint), headerYearPaint)
        canvas.drawText(statsText, 64f, 125f + baseline(statsPaint), statsPaint)
        var y = TimelinePosterLayout.headerHeight
        if (mapImage != null) {
            // The map box starts 40 in from the left and 14 below the header, and is 260 tall. Its
            // height is not derived from mapSectionHeight, which is the amount y advances after
            // it.
            val mapRect = RectF(
                40f,
                y + 14f,
                TimelinePosterLayout.mapWidth + 40f,
                y + 14f + 260f
            )
            val radius = 12f
            canvas.save()
            val clip = Path().apply { addRoundRect(mapRect, radius, radius, Path.Direction.CW) }
            canvas.clipPath(clip)
            // Center-crop the map image into the target rect.
            val scale = maxOf(mapRect.width() / mapImage.width, mapRect.height() / mapImage.height)
            val drawW = mapImage.width * scale
            val drawH = mapImage.height * scale
            val drawX = mapRect.centerX() - drawW / 2f
            val drawY = mapRect.centerY() - drawH / 2f
            canvas.drawBitmap(mapImage, null, RectF(drawX, drawY, drawX + drawW, drawY + drawH), null)
            // restore undoes the rounded clip before the border is drawn, so the stroke is not
            // clipped and the following rows are not confined to the map area.
            canvas.restore()
            // Outer border.
            canvas.drawRoundRect(mapRect, radius, radius, photoBorder)
            y += TimelinePosterLayout.mapSectionHeight
        }

        // Each inner list holds the dot y positions of consecutive rows. A year header ends the
        // current run, so the axis line never crosses from one year into the next.
        val dotPositions = mutableListOf<List<Float>>()
        val currentRun = mutableListOf<Float>()
        fun flushRun() {
            if (currentRun.isNotEmpty()) {
                dotPositions += currentRun.toList()
                currentRun.clear()
            }
        }

        for (item in items) {
            when (item) {
                is TimelinePosterContentItem.YearHeader -> {
                    flushRun()
                    // The year header's text top sits 24 below y, and y then moves 64 past where
                    // it was. This is a fixed advance; item.height for the header is used only in
                    // the logical height sum.
                    val sectionTop = y + 24f
                    canvas.drawText(
                        item.year.toString(),
                        64f,
                        sectionTop + baseline(headerPaint),
                        headerPaint
                    )
                    y = sectionTop + 40f
                }
                is TimelinePosterContentItem.Row -> {
                    val rowHeight = TimelinePosterLayout.rowHeight(item.model)
                    // The dot sits 11 below the row's top offset, so it lines up with the row's
                    // title line.
                    currentRun += y + TimelinePosterLayout.rowTop + 11f
                    drawRow(
                        canvas,
                        item.model,
                        thumbs,
                        y,
                        rowTitlePaint,
                        rowSubPaint,
                        dateBarPaint,
                        countPaint,
                        watermarkPaint
                    )
                    y += rowHeight
                }
            }
        }
        // The final flush is needed because the last run ends at the end of the items, not at a
        // year header.
        flushRun()

        val axisX = 44f + TimelinePosterLayout.dotDiameter / 2f
        val dotRadius = TimelinePosterLayout.dotDiameter / 2f
        // Dots and lines are drawn after every row, so they sit above any row content they
        // overlap. A run with one dot gets no axis line, because a line needs a first and a last
        // point that differ.
        for (run in dotPositions) {
            if (run.size >= 2) {
                canvas.drawLine(axisX, run.first(), axisX, run.last(), axisLine)
            }
            for (dotY in run) {
                canvas.drawCircle(44f + dotRadius, dotY, dotRadius, tripDot)
            }
        }

        // Footer.
        val footerTop = y + 18f
        canvas.drawText(footer, 64f, footerTop + baseline(footerPaint), footerPaint)
        return bitmap
    }

    /**
     * Draws one trip row starting at rowY: the title with an optional right-aligned count, the
     * subtitle, the date line, then a strip of square thumbnails. cursorY tracks the next free
     * line and grows by each gap and by 18 per text line.
     */
    private fun drawRow(
        canvas: Canvas,
        row: TimelinePosterRowModel,
        thumbs: Map<String, MemoirThumbProjection>,
        rowY: Float,
        rowTitlePaint: TextPaint,
        rowSubPaint: TextPaint,
        dateBarPaint: TextPaint,
        countPaint: TextPaint,
        watermarkPaint: TextPaint
    ) {
        val contentW = TimelinePosterLayout.contentWidth
        val topY = rowY + TimelinePosterLayout.rowTop

        val countLabel = TimelinePosterRowCountText.text(
            photoCount = row.photoCount,
            videoCount = row.videoCount,
            photoOnly = { n ->
                context.getString(R.string.memoir_timeline_row_photos, n)
            },
            split = { photos, videos ->
                context.getString(R.string.memoir_timeline_row_media, photos, videos)
            }
        )
        // When there is no count label, the title may use the full contentWidth.
        val countW = if (countLabel != null) countPaint.measureText(countLabel) else 0f
        // The space left for the count is reserved from the title width, so the count starts at 64
        // + titleMax + gap and its right edge lands at 64 + contentW.
        val titleMax = contentW - if (countW > 0f) TimelinePosterLayout.titleCountGap + countW else 0f
        drawTruncated(
            canvas,
            row.title,
            rowTitlePaint,
            64f,
            topY + baseline(rowTitlePaint),
            maxOf(titleMax, 1f)
        )
        if (countLabel != null && countW > 0f) {
            val countX = 64f + titleMax + TimelinePosterLayout.titleCountGap
            canvas.drawText(
                countLabel,
                countX,
                topY + 22f - 18f + baseline(countPaint),
                countPaint
            )
        }

        var cursorY = topY + 22f
        // A null subtitle adds neither subGap nor its 18-unit line, so the date moves up to follow
        // the title.
        row.subtitle?.let {
            cursorY += TimelinePosterLayout.subGap
            drawTruncated(
                canvas,
                it,
                rowSubPaint,
                64f,
                cursorY + baseline(rowSubPaint),
                contentW
            )
            cursorY += 18f
        }
        cursorY += TimelinePosterLayout.dateGap
        canvas.drawText(
            row.dateText,
            64f,
            cursorY + baseline(dateBarPaint),
            dateBarPaint
        )
        cursorY += 18f

        val refs = row.photoPlan.sampledRefs
        if (refs.isNotEmpty()) {
            cursorY += TimelinePosterLayout.photoGapTop
            val thumbSide = TimelinePosterLayout.thumbSide
            val thumbTopY = cursorY
            val cellFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            val cellBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFE8E0D6.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 1f
            }
            for ((i, ref) in refs.withIndex()) {
                // Cells are laid out left to right at a fixed stride of photoGap + thumbSide. For
                // example, index 2 starts at 64 + 2 * (photoGap + thumbSide).
                val left = 64f + i * (TimelinePosterLayout.photoGap + thumbSide)
                val rect = RectF(left, thumbTopY, left + thumbSide, thumbTopY + thumbSide)
                val t = thumbs[ref]
                val media = row.mediaByRef[ref]
                // An item counts as a video if either the row's media record says so or the
                // thumbnail projection's kind, duration and live-photo flag classify it as one.
                // The answer decides both the decode order and whether a duration badge is drawn.
                val isVideo = media?.isVideo == true || MemoirMediaKind.isVideo(
                    mediaKindRaw = t?.contentKindRaw,
                    durationMs = t?.durationMs ?: 0L,
                    isLivePhoto = t?.isLivePhoto == true
                )
                // Decodes at twice the logical cell side, so thumbnails have extra pixels when the
                // canvas render scale is above 1.
                val bitmap = t?.let { decodeThumb(it.uri, (thumbSide * 2f).toInt(), isVideo) }
                if (bitmap != null) {
                    canvas.save()
                    val clip = Path().apply {
                        addRoundRect(rect, TimelinePosterLayout.photoCornerRadius, TimelinePosterLayout.photoCornerRadius, Path.Direction.CW)
                    }
                    canvas.clipPath(clip)
                    val s = maxOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
                    val dw = bitmap.width * s
                    val dh = bitmap.height * s
                    val dx = rect.centerX() - dw / 2f
                    val dy = rect.centerY() - dh / 2f
                    canvas.drawBitmap(bitmap, null, RectF(dx, dy, dx + dw, dy + dh), null)
                    canvas.restore()
                    // Each thumbnail bitmap is recycled right after it is drawn, so decoded images
                    // do not pile up across a long sheet.
                    bitmap.recycle()
                } else {
                    canvas.drawRoundRect(rect, TimelinePosterLayout.photoCornerRadius, TimelinePosterLayout.photoCornerRadius, cellFill)
                    canvas.drawRoundRect(rect, TimelinePosterLayout.photoCornerRadius, TimelinePosterLayout.photoCornerRadius, cellBorder)
                }
                if (isVideo) {
                    // The row's duration in seconds is preferred when it is positive; otherwise
                    // the projection's durationMs is used, then 0. For example, 12.5 seconds
                    // becomes 12500 ms.
                    val durationMs = (media?.durationSeconds ?: 0.0)
                        .times(1000)
                        .toLong()
                        .takeIf { it > 0L }
                        ?: t?.durationMs
                        ?: 0L
                    val durText = ShareVideoDurationFormatter.formatDurationMs(durationMs)
                        .ifBlank { "0:00" }
                    drawBadge(canvas, durText, rect, alignTop = false, watermarkPaint)
                }
            }
            // The overflow badge is placed over the last sampled thumbnail, at its top corner, so
            // it does not collide with that cell's bottom-aligned duration badge.
            if (row.photoPlan.overflowCount > 0) {
                val lastIndex = refs.size - 1
                val lastLeft = 64f +
                    lastIndex * (TimelinePosterLayout.photoGap + thumbSide)
                val overflowRect = RectF(lastLeft, thumbTopY, lastLeft + thumbSide, thumbTopY + thumbSide)
                val overflowText = context.getString(
                    R.string.memoir_timeline_more_photos,
                    row.photoPlan.overflowCount
                )
                drawBadge(canvas, overflowText, overflowRect, alignTop = true, watermarkPaint)
            }
        }
    }

    /**
     * Compact dark pill badge anchored to a corner of [over], sized to its
     * text with a minimum width of 30.
     */
    private fun drawBadge(
        canvas: Canvas,
        text: String,
        over: RectF,
        alignTop: Boolean,
        paint: TextPaint
    ) {
        // padY also sets the inset from the cell's right edge. The badge is 20 tall and at least
        // 30 wide: for example, text 10 wide gives 10 + 12 = 22, which is raised to 30.
        val padX = 12f
        val padY = 6f
        val textW = paint.measureText(text)
        val badgeW = (textW + padX).coerceAtLeast(30f)
        val badgeH = 20f
        // For a top badge the top edge is 6 below the cell top. For a bottom badge the top edge is
        // 26 above the cell bottom, leaving a 6 margin under the 20-unit pill.
        val cy = if (alignTop) over.top + padY else over.bottom - badgeH - padY
        val badge = RectF(
            over.right - badgeW - padY,
            cy,
            over.right - padY,
            cy + badgeH
        )
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x8C000000.toInt() }
        // A corner radius of half the height makes both ends fully rounded.
        canvas.drawRoundRect(badge, badgeH / 2f, badgeH / 2f, fillPaint)
        canvas.drawText(
            text,
            badge.centerX() - textW / 2f,
            badge.centerY() + baseline(paint) - 5.5f,
            paint
        )
    }

    private fun drawTruncated(
        canvas: Canvas,
        text: String,
        paint: TextPaint,
        x: Float,
        baseline: Float,
        maxWidth: Float
    ) {
        // TextUtils.ellipsize returns the text unchanged when it fits, and otherwise cuts it at
        // the end with an ellipsis to fit maxWidth.
        val truncated = TextUtils.ellipsize(
            text,
            paint,
            maxWidth,
            TextUtils.TruncateAt.END
        )
        canvas.drawText(truncated.toString(), x, baseline, paint)
    }

    private fun textPaint(size: Float, color: Int, style: Int = Typeface.NORMAL): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = Typeface.create(Typeface.DEFAULT, style)
        }

    /**
     * fontMetrics.ascent is negative, so negating it gives the distance from the text top to the
     * baseline. Callers add this to a desired top y.
     */
    private fun baseline(paint: Paint): Float = -paint.fontMetrics.ascent

    /**
     * In moments mode the sheet is first capped to 1080 pixels wide and then size-budgeted.
     * Otherwise it is compressed once at quality 85 at full resolution.
     */
    private fun encode(bitmap: Bitmap, mode: TimelinePosterExportMode): ByteArray? {
        val prepped = if (mode.optimizesJPEGForMoments) {
            bitmap.scaleToMaxPixelWidth(1080f)
        } else {
            bitmap
        }
        return if (mode.optimizesJPEGForMoments) {
            val data = encodeMoments(prepped)
            // Only a scaled copy is recycled here; the original sheet is recycled by export after
            // this returns.
            if (prepped != bitmap) prepped.recycle()
            data
        } else {
            ByteArrayOutputStream().use { stream ->
                prepped.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                stream.toByteArray()
            }
        }
    }

    /** Steps JPEG quality down from 78 until the output fits in 2 MiB. */
    private fun encodeMoments(bitmap: Bitmap): ByteArray? {
        // Tries qualities 78, 72, 66, 60, 54 and 48, which is six attempts before 42 fails the
        // loop check. If none fits, it returns the quality-48 bytes even though they are over
        // budget.
        var lastResult: ByteArray? = null
        var quality = 78
        while (quality >= 45) {
            val data = ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                stream.toByteArray()
            }
            lastResult = data
            if (data.size <= 2097152) {
                return data
            }
            quality -= 6
        }
        return lastResult
    }

    /**
     * Keeps the aspect ratio. For example, a 1440 by 4000 bitmap with a 1080 cap gets s = 0.75 and
     * becomes 1080 by 3000. Bitmaps at or under the cap are returned as the same instance.
     */
    private fun Bitmap.scaleToMaxPixelWidth(maxPixelWidth: Float): Bitmap {
        val w = width.toFloat()
        if (w <= maxPixelWidth) return this
        val s = maxPixelWidth / w
        return Bitmap.createScaledBitmap(
            this,
            maxPixelWidth.toInt().coerceAtLeast(1),
            (height * s).toInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * The decoder that matches the media kind runs first, and the other one is the fallback. This
     * covers items whose kind was classified wrongly.
     */
    private fun decodeThumb(uri: String, targetPx: Int, isVideo: Boolean): Bitmap? {
        return if (isVideo) {
            decodeVideoFrame(uri, targetPx) ?: decodeImageThumb(uri, targetPx)
        } else {
            decodeImageThumb(uri, targetPx) ?: decodeVideoFrame(uri, targetPx)
        }
    }

    /**
     * Decodes twice: the first pass reads only the bounds, and the second decodes with a
     * power-of-two sample size. The stream is reopened for the second pass because the first one
     * has been read. Any exception inside runCatching becomes null.
     */
    private fun decodeImageThumb(uri: String, targetPx: Int): Bitmap? {
        return runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(Uri.parse(uri))?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            // Bounds that are not positive mean the stream could not be read as an image, so no
            // full decode is tried.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
            val src = maxOf(opts.outWidth, opts.outHeight)
            val sample = sampleSize(src, targetPx)
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            context.contentResolver.openInputStream(Uri.parse(uri))?.use {
                BitmapFactory.decodeStream(it, null, decodeOpts)
            }
        }.getOrNull()
    }

    private fun decodeVideoFrame(uri: String, targetPx: Int): Bitmap? {
        // Prefer MediaStore's prepared video thumbnail.
        MediaStoreThumbnailLoader.load(context, uri, targetPx)?.let { return it }

        // A URI that fails to parse returns null before a retriever is created.
        val u = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(context, u)
            // Asks for the sync frame closest to time 0 and then scales it so its long edge is at
            // most targetPx.
            val frame = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            scaleDown(frame, targetPx)
        } catch (_: Exception) {
            null
        } finally {
            // Release runs inside runCatching so a failure while releasing cannot replace the
            // result already chosen.
            runCatching { r.release() }
        }
    }

    /**
     * Scales so the long edge equals targetPx and recycles the source when a new bitmap was made.
     * For example, 1920 by 1080 with target 400 gives scale 0.2083 and 400 by 225.
     */
    private fun scaleDown(source: Bitmap, targetPx: Int): Bitmap {
        val longEdge = maxOf(source.width, source.height)
        if (targetPx <= 0 || longEdge <= targetPx) return source
        val scale = targetPx.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true
        ).also { if (it !== source) source.recycle() }
    }

    /**
     * Returns the largest power of two that still leaves the long edge at least targetPx. For
     * example, a 4000 edge with target 200 gives 16, so about 250 pixels are decoded; 32 would
     * leave 125. Zero or negative input yields 1.
     */
    private fun sampleSize(sourceEdge: Int, targetPx: Int): Int {
        if (sourceEdge <= 0 || targetPx <= 0) return 1
        var size = 1
        while (sourceEdge / (size * 2) >= targetPx) size *= 2
        return size
    }

    private companion object {
        const val TAG = "MemoirPoster"
    }
}
