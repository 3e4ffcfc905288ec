/*
 * Shows one pill-shaped status line for a library scan or for share transfers, or nothing at all.
 * AmbientStatusBar looks up TransferAmbientStatus once and collects its snapshot. It keeps a clock
 * value fresh while the transfer display can still change with time. It then hands scan progress,
 * the snapshot and the clock-based visibility to AmbientStatusBarDerive.resolve, which returns an
 * AmbientBarKind. AmbientStatusBarContent turns that kind into text through ambientStatusBarText
 * and emits nothing when the text is null, so resolve and the text mapping decide what shows while
 * the composables only lay it out.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay

/** Same window as TransferAmbientStatus.shouldDisplay keeps a completion visible. */
private const val COMPLETED_WINDOW_MS = 2_500L

/**
 * Ambient bottom bar for share transfers. TransferAmbientStatus comes from the application's Hilt
 * graph through AmbientStatusBarEntryPoint, so any composable can place the bar without injection.
 * Hidden takes no space.
 */
@Composable
fun AmbientStatusBar(
    scanProgress: LibraryScanProgress,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val context = LocalContext.current
    // Keyless remember: the entry point is resolved once per placement of the bar and reused on
    // every recomposition.
    val transferAmbientStatus = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            AmbientStatusBarEntryPoint::class.java,
        ).transferAmbientStatus()
    }
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen does not
    // recompose on transfer updates.
    val snapshot by transferAmbientStatus.snapshot.collectAsStateWithLifecycle()
    // shouldDisplay depends on the clock (the delay before small work shows and the window after a
    // completion), so it is read again on every tick while one of those can still change.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on snapshot, so each new snapshot cancels the running ticker and starts one with that
    // snapshot's completion time. Example: a completion at 10_000 ms keeps ticking while now is
    // below 12_500. The first tick at or past 12_500 writes nowMillis once more and ends the loop,
    // so shouldDisplay is asked with a time outside the window.
    LaunchedEffect(snapshot) {
        // Refreshes the clock at once so a new snapshot is never judged against the previous
        // tick's time.
        nowMillis = System.currentTimeMillis()
        val completedAt = snapshot.lastCompletedAtMillis
        // When neither holds, no ticker runs and the bar recomposes only on a new snapshot or new
        // scanProgress.
        while (snapshot.isActive || (completedAt != null && nowMillis - completedAt < COMPLETED_WINDOW_MS)) {
            delay(AmbientStatusBarTuning.tickerIntervalMs)
            nowMillis = System.currentTimeMillis()
        }
    }
    // Reading nowMillis here is what makes each tick recompose and re-ask shouldDisplay.
    val kind = AmbientStatusBarDerive.resolve(
        scan = scanProgress,
        transfer = snapshot,
        transferVisible = transferAmbientStatus.shouldDisplay(nowMillis),
    )
    AmbientStatusBarContent(kind = kind, modifier = modifier, onClick = onClick)
}

/** Draws one bar kind; Hidden draws nothing. */
@Composable
internal fun AmbientStatusBarContent(
    kind: AmbientBarKind,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // A null text covers both Hidden and a Scan whose mode is Hidden; returning before Surface
    // emits nothing.
    val text = ambientStatusBarText(kind) ?: return
    // clickable comes after padding, so only the drawn pill reacts to taps, not the outer margin.
    // RoundedCornerShape(50) rounds by half the height, which gives fully round ends.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = AmbientStatusBarTuning.horizontalPaddingDp.dp,
                vertical = AmbientStatusBarTuning.verticalPaddingDp.dp,
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = SysaTraColors.surface.copy(alpha = AmbientStatusBarLayout.SurfaceAlpha),
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = AmbientStatusBarLayout.RowHorizontalPaddingDp.dp,
                vertical = AmbientStatusBarLayout.RowVerticalPaddingDp.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a running scan gets a spinner; transfer copy carries its own mark.
            if (kind is AmbientBarKind.Scan && scanStatusMode(kind.progress) == ScanStatusMode.Running) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(end = AmbientStatusBarLayout.IconEndPaddingDp.dp)
                        .size(AmbientStatusBarLayout.ScanSpinnerSizeDp.dp),
                    color = SysaTraColors.secondary,
                    strokeWidth = AmbientStatusBarLayout.ScanSpinnerStrokeDp.dp,
                )
            }
            // Only a transfer failure is drawn in the error colour; every other line uses the
            // primary text colour.
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = if (kind is AmbientBarKind.Transfer && kind.display == TransferBarDisplay.Failure) {
                    SysaTraColors.error
                } else {
                    SysaTraColors.textPrimary
                },
            )
        }
    }
}

/** The bar's line for a kind, or null when nothing is shown. */
internal fun ambientStatusBarText(kind: AmbientBarKind): String? = when (kind) {
    AmbientBarKind.Hidden -> null
    is AmbientBarKind.Scan -> {
        val progress = kind.progress
        // scanStatusMode decides the scan line, and its Hidden mode yields null just as
        // AmbientBarKind.Hidden does.
        when (scanStatusMode(progress)) {
            ScanStatusMode.Hidden -> null
            // Running shows processed, total and percent; paused drops the percent; finalizing
            // shows only the total.
            ScanStatusMode.Running ->
                AmbientStatusBarCopy.scanRunning(progress.safeProcessed, progress.totalCount, progress.percent)
            ScanStatusMode.Paused -> AmbientStatusBarCopy.scanPaused(progress.safeProcessed, progress.totalCount)
            ScanStatusMode.Finalizing -> AmbientStatusBarCopy.scanFinalizing(progress.totalCount)
        }
    }
    is AmbientBarKind.Transfer -> when (val display = kind.display) {
        // Syncing and failure take their counts from the snapshot, while the paused line is the
        // pause reason's own localized label.
        TransferBarDisplay.Syncing -> AmbientStatusBarCopy.syncing(kind.snapshot.inFlightTotal)
        is TransferBarDisplay.Paused -> display.reason.localizedLabel()
        TransferBarDisplay.Failure -> AmbientStatusBarCopy.partialFailure(kind.snapshot.failed)
        TransferBarDisplay.Completed -> AmbientStatusBarCopy.COMPLETED
    }
}
