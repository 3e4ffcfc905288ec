/*
 * Renders the full-screen turbo scan progress page in Compose: the main screen builds task rows
 * from the capability snapshot, picks one preview row and its photo batch, and lays out a title, a
 * photo/progress-only toggle, a thermal notice, a preview card with fanned photos, one row per
 * task, and background and stop actions. Text helpers turn a TurboProgressRow into status, count
 * and city lines, mostly through LibraryCapabilityCopy resource ids. The toggle lives in
 * rememberSaveable state local to the screen, and a thermal Paused phase hides previews whatever
 * the toggle says. The file ends with two Boolean predicates that decide when the timeline grid
 * skeleton or a narrow-filter indexing hint shows.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.graphics.Bitmap
import com.sysatra.feature.common.MediaStoreThumbnailLoader
import com.sysatra.feature.common.TurboScanPreviewPhoto
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.LibraryCapabilityCopy
import com.sysatra.feature.common.LibraryCapabilityPhase
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.R as CommonR
import com.sysatra.feature.common.TurboProgressRow
import com.sysatra.feature.common.TurboProgressRowKind
import com.sysatra.feature.common.TurboProgressRows
import com.sysatra.feature.common.TurboScanPreviewBatch
import com.sysatra.feature.common.TurboScanPreviewLabel
import com.sysatra.feature.common.TurboScanThermalPhase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Suspends on the thumbnail loader for the photo's uri with a fixed argument of 180; the only
 * caller runs it on Dispatchers.IO, and a null result leaves that fan card undrawn.
 */
private suspend fun loadTurboPhotoFanBitmap(context: Context, photo: TurboScanPreviewPhoto): Bitmap? =
  MediaStoreThumbnailLoader.load(context, photo.uri, 180)

/**
 * Entry composable for the turbo scan page. progress supplies only the thermal phase; capability
 * supplies the task rows and the pause flag; previews maps a row kind to its photo batch, and
 * selectedPreviewKind goes to TurboProgressRows.previewRow to pick the card's row. The two
 * callbacks are wired directly to the continue-in-background and stop buttons.
 */
@Composable
fun TurboScanFullScreen(
    progress: LibraryScanProgress,
    capability: LibraryCapabilityProgressSnapshot,
    previews: Map<TurboProgressRowKind, TurboScanPreviewBatch>,
    selectedPreviewKind: TurboProgressRowKind?,
    showsPreviewPerformanceHint: Boolean,
    onContinueInBackground: () -> Unit,
    onStopScan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rows are rebuilt on every recomposition from the capability snapshot; an empty list shows
    // the checking line instead of task rows.
    val rows = TurboProgressRows.build(capability, showsPreviewPerformanceHint)
    val peopleRow = rows.firstOrNull { it.kind == TurboProgressRowKind.People }
    val semanticRow = rows.firstOrNull { it.kind == TurboProgressRowKind.SearchIndex }
    // Computed once from the People and SearchIndex rows but applied only where the row being
    // drawn is People, both in the preview card and in the list.
    val peopleWaitingForSearch = TurboProgressRows.peopleWaitingForSearch(peopleRow, semanticRow)
    // Survives configuration changes and saved-state restoration; starts on photo view.
    var showsPhotos by rememberSaveable { mutableStateOf(true) }
    // Thermal Paused hides previews even when photo view is chosen; when hidden, previewRow and
    // previewBatch are null and the card is not composed.
    val hidesPreviews = progress.thermalPhase == TurboScanThermalPhase.Paused || !showsPhotos
    val previewRow = if (hidesPreviews) {
        null
    } else {
        TurboProgressRows.previewRow(rows, previews, selectedPreviewKind)
    }
    // A preview row whose kind has no entry in previews gives a null batch, which the card
    // receives as an empty photo list.
    val previewBatch = previewRow?.let { previews[it.kind] }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(R.string.timeline_turbo_title),
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp,
            ),
        )

        TurboDisplayModePicker(
            showsPhotos = showsPhotos,
            onChange = { value: Boolean -> showsPhotos = value },
        )

        // Paused shows its notice here, near the top where the card would be; Normal and Slowdown
        // show theirs in the bottom column, so exactly one notice appears in every phase.
        if (progress.thermalPhase == TurboScanThermalPhase.Paused) {
            ThermalNotice(phase = progress.thermalPhase)
        }

        if (!hidesPreviews) {
            // isPaused merges the capability pause with the thermal pause; the same merge is
            // passed to every task row below.
            TurboPhotoCard(
                row = previewRow,
                photos = previewBatch?.photos.orEmpty(),
                isPaused = capability.isPaused || progress.thermalPhase == TurboScanThermalPhase.Paused,
                suppressesPeopleErrorCopy = peopleWaitingForSearch && previewRow?.kind == TurboProgressRowKind.People,
                thermalPhase = progress.thermalPhase,
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            if (rows.isEmpty()) {
                Text(
                    text = stringResource(CommonR.string.library_capability_checking),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.titleSmall,
                )
            } else {
                // Each row is preceded by a divider, the first included, and no divider follows
                // the last.
                rows.forEach { row ->
                    HorizontalDivider(color = SysaTraColors.border)
                    TurboTaskRow(
                        row = row,
                        isPaused = capability.isPaused || progress.thermalPhase == TurboScanThermalPhase.Paused,
                        suppressesPeopleErrorCopy = peopleWaitingForSearch && row.kind == TurboProgressRowKind.People,
                        thermalPhase = progress.thermalPhase,
                    )
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (progress.thermalPhase != TurboScanThermalPhase.Paused) {
                ThermalNotice(phase = progress.thermalPhase)
            }
            // Pill-shaped through RoundedCornerShape(50); the label stays on one line and
            // ellipsizes rather than growing past the 44dp height.
            Button(
                onClick = onContinueInBackground,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = SysaTraColors.primaryBadge,
                    contentColor = SysaTraColors.surface,
                ),
            ) {
                Text(
                    text = stringResource(R.string.timeline_turbo_continue_background_v2),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            Text(
                text = stringResource(R.string.timeline_turbo_exit_hint),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
            )
            TextButton(
                onClick = onStopScan,
                modifier = Modifier.height(40.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) {
                Text(
                    text = stringResource(R.string.timeline_turbo_stop_scan),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Every TurboScanThermalPhase value has a branch, so a new phase must be handled here and in both
 * accent when-expressions. Paused uses a title and body column, Slowdown an icon beside one line,
 * Normal a single centered keep-awake line.
 */
@Composable
private fun ThermalNotice(
    phase: TurboScanThermalPhase,
) {
    when (phase) {
        TurboScanThermalPhase.Normal -> {
            Text(
                text = stringResource(R.string.timeline_turbo_keep_awake),
                modifier = Modifier.fillMaxWidth(),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
            )
        }
        TurboScanThermalPhase.Slowdown -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.DeviceThermostat,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = SysaTraColors.textSecondary,
                )
                Text(
                    text = stringResource(R.string.timeline_turbo_thermal_slow),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        TurboScanThermalPhase.Paused -> {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = stringResource(R.string.timeline_turbo_paused_title),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(
                    text = stringResource(R.string.timeline_turbo_paused_body),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Two equal-weight chips on a border-colored rounded track; the picker holds no state and only
 * reports true for photo view or false for progress-only through onChange.
 */
@Composable
private fun TurboDisplayModePicker(
    showsPhotos: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(SysaTraColors.border)
            .padding(2.dp),
    ) {
        TurboDisplayModeChip(
            title = stringResource(R.string.timeline_turbo_photo_view),
            isSelected = showsPhotos,
            onClick = { onChange(true) },
            modifier = Modifier.weight(1f),
        )
        TurboDisplayModeChip(
            title = stringResource(R.string.timeline_turbo_progress_only),
            isSelected = !showsPhotos,
            onClick = { onChange(false) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Unselected chips draw the border color at alpha 0, letting the track show through; the clickable
 * area is the whole filled chip, not just its text.
 */
@Composable
private fun TurboDisplayModeChip(
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) SysaTraColors.surface else SysaTraColors.border.copy(alpha = 0f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (isSelected) SysaTraColors.textPrimary else SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
            maxLines = 1,
        )
    }
}

/**
 * Preview card. A null row shows only the checking line above the photos. Otherwise the second
 * line prefers turboCountText and falls back to the status copy, and a 4dp bar shows until the row
 * displays ready, drawn in the warning color during Slowdown or Paused.
 */
@Composable
private fun TurboPhotoCard(
    row: TurboProgressRow?,
    photos: List<TurboScanPreviewPhoto>,
    isPaused: Boolean,
    suppressesPeopleErrorCopy: Boolean,
    thermalPhase: TurboScanThermalPhase,
) {
    val countLine = row?.let { turboCountText(it) }
    val accent = when (thermalPhase) {
        TurboScanThermalPhase.Normal -> SysaTraColors.primary
        TurboScanThermalPhase.Slowdown, TurboScanThermalPhase.Paused -> SysaTraColors.warning
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SysaTraColors.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (row == null) {
            Text(
                text = stringResource(CommonR.string.library_capability_checking),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 18.sp, lineHeight = 22.sp),
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Photo,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = SysaTraColors.textPrimary,
                )
                Text(
                    text = stringResource(LibraryCapabilityCopy.turboTitleRes(row.kind)),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 18.sp, lineHeight = 22.sp),
                )
            }
            Text(
                text = countLine ?: turboStatusText(row, isPaused, suppressesPeopleErrorCopy),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 15.sp, lineHeight = 20.sp),
            )
            if (!row.displaysReady) {
                // Keyed on row, so the value is recomputed only when the row changes; a missing
                // fraction counts as 0 and out-of-range values are clamped, so 1.3 draws a full
                // bar and -0.2 an empty one.
                val progressFraction = remember(row) { (row.fraction ?: 0.0).toFloat().coerceIn(0f, 1f) }
                LinearProgressIndicator(
                    progress = { progressFraction },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = accent,
                    trackColor = SysaTraColors.border,
                    strokeCap = StrokeCap.Round,
                )
            }
        }

        TurboPhotoFan(photos = photos)
    }
}

/**
 * Draws up to four preview photos as fans in equal-width slots of a fixed 84dp row.
 */
@Composable
private fun TurboPhotoFan(
    photos: List<TurboScanPreviewPhoto>,
) {
    val capped = photos.take(4)
    // Photos beyond the first four are dropped before grouping, so there are between one and four
    // slots.
    if (capped.isEmpty()) return

    // Photos sharing the same label and detail are stacked into one fan.
    val groups = mutableListOf<MutableList<TurboScanPreviewPhoto>>()
    // Groups keep first-appearance order and match against each group's first photo. Example:
    // HasGps, NoGps, HasGps, HasGps with equal details make two slots, a three-card fan and then a
    // single card.
    for (photo in capped) {
        val existingIndex = groups.indexOfFirst { existing ->
            val head = existing.first()
            head.label == photo.label && head.detail == photo.detail
        }
        if (existingIndex >= 0) {
            groups[existingIndex].add(photo)
        } else {
            groups.add(mutableListOf(photo))
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        groups.forEach { group ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(84.dp),
                contentAlignment = Alignment.Center,
            ) {
                group.forEachIndexed { index, photo ->
                    val fanPosition = index - (group.size - 1) / 2f
                    TurboPhotoFanCard(
                        photo = photo,
                        fanPosition = fanPosition,
                        showsCaption = index == group.size - 1,
                    )
                }
            }
        }
    }
}

/**
 * One fan card. produceState keyed on the uri loads the bitmap on Dispatchers.IO and restarts when
 * the uri changes; while the value is null the card returns early and draws nothing, so a fan can
 * show fewer cards than it has photos.
 */
@Composable
private fun TurboPhotoFanCard(
    photo: TurboScanPreviewPhoto,
    fanPosition: Float,
    showsCaption: Boolean,
) {
    val context = LocalContext.current
    val bitmapState = produceState<Bitmap?>(initialValue = null, photo.uri) {
        value = withContext(Dispatchers.IO) {
            loadTurboPhotoFanBitmap(context, photo)
        }
    }
    val bitmap = bitmapState.value ?: return
    // All three transforms scale with fanPosition: at -1 the card moves 16dp left and 3dp up and
    // turns 5 degrees counterclockwise, at 1 the mirror image, at 0 none.
    val horizontalOffset = 16f * fanPosition
    val verticalOffset = 3f * fanPosition
    val rotation = 5f * fanPosition

    Box(
        modifier = Modifier
            .offset(x = horizontalOffset.dp, y = verticalOffset.dp)
            .rotate(rotation),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .size(width = 54.dp, height = 62.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(SysaTraColors.background),
            contentScale = ContentScale.Crop,
        )
        if (showsCaption) {
            val caption = turboPreviewCaption(photo)
            // Captions exist only for GPS labels and some classification kinds; a null caption
            // leaves the image bare.
            if (caption != null) {
                Text(
                    text = caption,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(SysaTraColors.background)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = SysaTraColors.textPrimary,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Chooses the caption for a preview photo. HasGps and NoGps map to their GPS strings;
 * Classification parses detail with PhotoContentKind.fromRaw and folds kinds into photo,
 * screenshot, document, forensic, utility or video; Duplicate, People, Search, a null detail or
 * parse, and the remaining kinds return null.
 */
@Composable
private fun turboPreviewCaption(photo: TurboScanPreviewPhoto): String? = when (photo.label) {
    TurboScanPreviewLabel.HasGps -> stringResource(R.string.timeline_turbo_has_gps)
    TurboScanPreviewLabel.NoGps -> stringResource(R.string.timeline_turbo_no_gps)
    TurboScanPreviewLabel.Duplicate, TurboScanPreviewLabel.People, TurboScanPreviewLabel.Search -> null
    TurboScanPreviewLabel.Classification -> when (photo.detail?.let { PhotoContentKind.fromRaw(it) }) {
        PhotoContentKind.MemoryPhoto, PhotoContentKind.MarkedUp -> stringResource(R.string.timeline_turbo_caption_photo)
        PhotoContentKind.ScreenCapture -> stringResource(R.string.timeline_kind_screenshot)
        PhotoContentKind.Document, PhotoContentKind.PaymentCard, PhotoContentKind.IdentityDoc, PhotoContentKind.Receipt ->
            stringResource(R.string.timeline_kind_document)
        PhotoContentKind.ForensicRecord -> stringResource(R.string.timeline_kind_forensic)
        PhotoContentKind.UtilityShot -> stringResource(R.string.timeline_kind_utility)
        PhotoContentKind.Video -> stringResource(R.string.timeline_kind_video)
        PhotoContentKind.PhysicalReprint, PhotoContentKind.ExportThumbnail, PhotoContentKind.Unknown, null -> null
    }
}

/**
 * One task row in the list. For City, cityDetail (ready) or liveStatus (unfinished and unpaused)
 * becomes the detail line and suppresses both the inline status and the count; other rows put the
 * status text at the right of the title and the count below it.
 */
@Composable
private fun TurboTaskRow(
    row: TurboProgressRow,
    isPaused: Boolean,
    suppressesPeopleErrorCopy: Boolean,
    thermalPhase: TurboScanThermalPhase,
) {
    val title = stringResource(LibraryCapabilityCopy.turboTitleRes(row.kind))
    val cityDetail = turboCityDetailText(row)
    val liveStatus = turboCityLiveText(row, isPaused)
    // An empty string marks no inline status for the check further down; the status lookup is
    // skipped whenever a city line exists.
    val inlineStatus = if (cityDetail == null && liveStatus == null) {
        turboStatusText(row, isPaused, suppressesPeopleErrorCopy)
    } else {
        ""
    }
    // countLine is null whenever a city line exists, so detailLine is the city summary, else the
    // live city text, else the count.
    val countLine = if (cityDetail != null || liveStatus != null) null else turboCountText(row)
    val detailLine = cityDetail ?: liveStatus ?: countLine
    val accent = when (thermalPhase) {
        TurboScanThermalPhase.Normal -> SysaTraColors.primary
        TurboScanThermalPhase.Slowdown, TurboScanThermalPhase.Paused -> SysaTraColors.warning
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, lineHeight = 22.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (inlineStatus.isNotEmpty()) {
                Text(
                    text = inlineStatus,
                    modifier = Modifier.padding(start = 12.dp),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }

        // Ready rows hide the detail line except for the city summary. Example: a ready People row
        // whose count line exists has a detailLine but does not show it, while a ready City row
        // still shows its summary.
        if (detailLine != null && (!row.displaysReady || cityDetail != null)) {
            Text(
                text = detailLine,
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 15.sp, lineHeight = 20.sp),
            )
        }

        // The 2dp bar needs both the row's own showsProgressBar and an unfinished row; the
        // fraction is handled the same way as in the card.
        if (row.showsProgressBar && !row.displaysReady) {
            val fraction = remember(row) { (row.fraction ?: 0.0).toFloat().coerceIn(0f, 1f) }
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = accent,
                trackColor = SysaTraColors.border.copy(alpha = 0.55f),
                strokeCap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Resolves the resource id that LibraryCapabilityCopy.turboStatusRes picks from the row, the
 * merged pause flag and the People suppression flag.
 */
@Composable
private fun turboStatusText(
    row: TurboProgressRow,
    isPaused: Boolean,
    suppressesPeopleErrorCopy: Boolean,
): String {
    return stringResource(
        LibraryCapabilityCopy.turboStatusRes(
            row,
            isPaused,
            suppressesPeopleErrorCopy,
        ),
    )
}

/**
 * Completion summary for a ready City row with at least one processed item; any other row gets
 * null.
 */
@Composable
private fun turboCityDetailText(row: TurboProgressRow): String? {
    if (!row.displaysReady || row.kind != TurboProgressRowKind.City) return null
    val done = row.processed ?: return null
    if (done <= 0) return null
    // A missing total falls back to processed, and remaining is floored at 0. Example: 120 of 150
    // passes done 120 and remaining 30; 150 of 140, or 150 with no total, gives remaining 0 and
    // passes only done.
    val total = row.total ?: done
    val remaining = (total - done).coerceAtLeast(0)
    return when {
        remaining > 0 -> stringResource(
            LibraryCapabilityCopy.turboCityCompleteRes(done, remaining),
            done,
            remaining,
        )
        else -> stringResource(
            LibraryCapabilityCopy.turboCityCompleteRes(done, 0),
            done,
        )
    }
}

/**
 * Live line for an unfinished, unpaused City row. Finalizing is checked first, so it wins over
 * isRunning; a running row or the Working phase gets the matching-cities line; anything else
 * returns null, letting the row fall back to status and count.
 */
@Composable
private fun turboCityLiveText(row: TurboProgressRow, isPaused: Boolean): String? {
    if (row.kind != TurboProgressRowKind.City || row.displaysReady || isPaused) return null
    return when {
        row.phase == LibraryCapabilityPhase.Finalizing ->
            stringResource(CommonR.string.library_capability_places_finalizing)
        row.isRunning || row.phase == LibraryCapabilityPhase.Working ->
            stringResource(CommonR.string.library_capability_matching_cities)
        else -> null
    }
}

/**
 * Count line from processed and total, or null when either is missing or total is not positive.
 */
@Composable
private fun turboCountText(row: TurboProgressRow): String? {
    val processed = row.processed ?: return null
    val total = row.total ?: return null
    if (total <= 0) return null
    // Ready rows keep a count only for People and SearchIndex; a ready City row uses the city
    // summary instead.
    if (row.displaysReady && row.kind == TurboProgressRowKind.City) return null
    if (row.displaysReady && row.kind != TurboProgressRowKind.People && row.kind != TurboProgressRowKind.SearchIndex) {
        return null
    }
    // A kind with no count resource gets no line; processed is capped at total, so 105 of 100 is
    // formatted as 100 and 100.
    val lineRes = LibraryCapabilityCopy.turboCountLineRes(row.kind) ?: return null
    return stringResource(lineRes, processed.coerceAtMost(total), total)
}

/**
 * Decides whether an empty timeline shows the grid skeleton.
 */
fun shouldShowTimelineGridSkeleton(
    totalMediaCount: Int,
    sectionCount: Int,
    scanRunning: Boolean,
    chip: TimelineLibraryChip = TimelineLibraryChip.All,
    tailIndexingIncomplete: Boolean = false,
    activeChipCount: Int = 0,
): Boolean {
    // Any section means there is content to draw, so no skeleton.
    if (sectionCount > 0) return false
    if (TimelineChipCountPolicy.isNarrowChip(chip)) return false
    // Only the broad library chips show the grid skeleton.
    if (chip != TimelineLibraryChip.Media && chip != TimelineLibraryChip.All && chip != TimelineLibraryChip.Photos) {
        return false
    }
    // Example: no sections, chip All, scan stopped but tail indexing incomplete gives true; the
    // same with one section gives false.
    return scanRunning || tailIndexingIncomplete
}

/**
 * Indexing hint for narrow chips: shown only for an empty grid while a scan runs and the active
 * chip counts nothing, and then only when the chip is narrow and tail indexing is incomplete. It
 * covers the narrow chips, for which the skeleton returns false. Example: 0 sections, scan
 * running, count 0, narrow chip, tail incomplete gives true; a count of 3 gives false.
 */
fun shouldShowNarrowFilterIndexingHint(
    sectionCount: Int,
    scanRunning: Boolean,
    chip: TimelineLibraryChip,
    tailIndexingIncomplete: Boolean,
    activeChipCount: Int,
): Boolean {
    if (sectionCount <= 0 && scanRunning && activeChipCount <= 0) {
        if (!TimelineChipCountPolicy.isNarrowChip(chip)) return false
        return tailIndexingIncomplete
    }
    return false
}
