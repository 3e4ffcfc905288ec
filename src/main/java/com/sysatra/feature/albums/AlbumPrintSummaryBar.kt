/*
 * Renders a tinted summary banner of how many photos are printed, with a button for printing when
 * some remain unprinted. It draws nothing unless the print feature flag is on and
 * AlbumPrintCounts.shouldShowDetailSummary agrees. It then picks text in the same priority order
 * as gridSubtitleRes, but uses the fuller summary string.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto

@Composable
fun AlbumPrintSummaryBar(
    album: AlbumDto,
    printCounts: AlbumPrintCounts,
    onNavigateToPrint: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The feature gate is checked first, so nothing is emitted while print surfaces are disabled.
    if (!PrintSurfaceFeature.isEnabled()) return
    if (!printCounts.shouldShowDetailSummary(album)) return

    // Fully printed or remote "all" wins, then both counts when any are unprinted (for example 3
    // printed, 7 unprinted), then printed alone; when no case matches, the composable emits
    // nothing.
    val text = when {
        printCounts.isFullyPrinted || (!printCounts.hasLocalMembers && album.printStatus == "all") ->
            stringResource(AlbumPrintCopy.allPrintedRes())
        printCounts.unprinted > 0 ->
            stringResource(AlbumPrintCopy.detailSummaryRes(), printCounts.printed, printCounts.unprinted)
        printCounts.printed > 0 ->
            stringResource(AlbumPrintCopy.printedRes(), printCounts.printed)
        else -> return
    }

    // Warning tint whenever photos remain unprinted, success tint otherwise; the border and fill
    // use the same tone at different alphas.
    val tone = if (printCounts.unprinted > 0) SysaTraColors.warning else SysaTraColors.success
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, tone.copy(alpha = 0.28f), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = tone.copy(alpha = 0.10f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.Medium,
            )
            // The button label carries the unprinted count, and the button appears only when there
            // is something left to print.
            if (printCounts.unprinted > 0) {
                TextButton(onClick = onNavigateToPrint) {
                    Text(
                        text = stringResource(AlbumPrintCopy.navigateToPrintCtaRes(), printCounts.unprinted),
                        color = SysaTraColors.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
