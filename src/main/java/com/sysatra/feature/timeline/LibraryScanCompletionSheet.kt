/*
 * Shows a full-height modal bottom sheet that summarises a finished library scan. It shows a check
 * badge, a title and the processed count, then a row of stat tiles, an optional "clean" note and
 * one primary button. `PrintSurfaceFeature.isEnabled()` decides two things: whether the
 * print-ready tile appears, and whether the primary button navigates there or just dismisses. Each
 * tile is a `CompletionStatTile`, which shows a spinner while its count is null and ignores taps
 * when its `enabled` flag is false. All navigation and dismissal go through the caller's lambdas,
 * and the sheet keeps only its sheet and scroll state.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.LibraryScanCompletionSnapshot

/**
 * Stateless apart from sheet and scroll state, so the caller owns when the sheet is shown and must
 * remove it from composition after `onDismiss`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScanCompletionSheet(
    snapshot: LibraryScanCompletionSnapshot,
    onDismiss: () -> Unit,
    onNavigateToPrintReady: () -> Unit,
    onNavigateToScreenshots: () -> Unit,
    onNavigateToDuplicates: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read once per composition so the tile row, the `allZero` check and the primary button all
    // branch on the same value.
    val showPrintableStat = PrintSurfaceFeature.isEnabled()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        // Vertical scrolling keeps the button reachable when the content is taller than the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // `Arrangement.End` pushes the cancel button to the right edge.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls the same `onDismiss` as a swipe or outside tap, so every dismissal
                // follows one path.
                TextButton(onClick = onDismiss) {
                    Text(
                        text = stringResource(com.sysatra.feature.common.R.string.common_cancel),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
            // A 96dp circle filled with the primary colour at 12% alpha, with the check glyph
            // centred inside.
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(SysaTraColors.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "✓",
                    color = SysaTraColors.primary,
                    style = MaterialTheme.typography.displayMedium,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.timeline_scan_done_title),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            // `processedCount` is passed as the format argument of the body string.
            Text(
                stringResource(R.string.timeline_scan_done_body, snapshot.processedCount),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.height(24.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile takes `weight(1f)`, so the row splits equally into three tiles with
                // the feature on, or two without it.
                if (showPrintableStat) {
                    CompletionStatTile(
                        count = snapshot.printReadyCount,
                        label = stringResource(R.string.timeline_scan_stat_printable),
                        enabled = (snapshot.printReadyCount ?: 0) > 0,
                        onClick = onNavigateToPrintReady,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Unlike print-ready, the screenshot and duplicate counts are non-null Ints and
                // are compared with 0 directly.
                CompletionStatTile(
                    count = snapshot.screenshotCount,
                    label = stringResource(R.string.timeline_scan_stat_screenshots),
                    enabled = snapshot.screenshotCount > 0,
                    onClick = onNavigateToScreenshots,
                    modifier = Modifier.weight(1f),
                )
                CompletionStatTile(
                    count = snapshot.duplicatePhotos,
                    label = stringResource(R.string.timeline_scan_stat_duplicates),
                    enabled = snapshot.duplicatePhotos > 0,
                    onClick = onNavigateToDuplicates,
                    modifier = Modifier.weight(1f),
                )
            }
            // With the printable stat shown, its count must also have finished loading.
            val allZero = if (showPrintableStat) {
                // Example: duplicates 0, screenshots 0 and print-ready 0 give true; the same with
                // print-ready null gives false. A positive print-ready count does not stop the
                // note.
                snapshot.duplicatePhotos == 0 &&
                    snapshot.screenshotCount == 0 &&
                    snapshot.printReadyCount != null
            } else {
                snapshot.duplicatePhotos == 0 &&
                    snapshot.screenshotCount == 0
            }
            // The note only adds text below the tiles and never changes their state.
            if (allZero) {
                Text(
                    stringResource(R.string.timeline_scan_clean),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            Spacer(Modifier.height(24.dp))
            // With the feature on, the button goes to print-ready whatever that count is; with it
            // off, the button acts as a second dismiss.
            SysaTraPrimaryButton(
                onClick = if (showPrintableStat) onNavigateToPrintReady else onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = if (showPrintableStat) {
                        stringResource(R.string.timeline_scan_view_picks)
                    } else {
                        stringResource(R.string.timeline_done)
                    },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Clipping comes before background and clickable so both the fill and the ripple follow the
 * rounded corners. Padding comes after clickable, so the whole tile, padding included, is the
 * touch target.
 */
@Composable
private fun CompletionStatTile(
    count: Int?,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tertiary colour marks a tile that cannot be tapped; it applies only to the number, while
    // the label always uses the secondary colour.
    val valueColor = if (enabled) SysaTraColors.textPrimary else SysaTraColors.textTertiary
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(SysaTraColors.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 16.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null count shows a 24dp spinner in place of the number, and the label stays visible
        // below it.
        if (count == null) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = SysaTraColors.primary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                count.toString(),
                color = valueColor,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            label,
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
