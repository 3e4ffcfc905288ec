/*
 * Shows a fully expanded modal bottom sheet explaining why no album mosaic is displayed. It picks
 * a below-minimum or a preview-unavailable message by comparing poolCount with
 * AlbumMosaicCopy.MINIMUM_POOL. The sheet holds no state beyond its sheet state, and both ways of
 * closing it call the caller's onDismiss.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun AlbumMosaicSheet(
    poolCount: Int,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state means the sheet moves only between fully expanded and
    // hidden, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Pools with fewer than 9 photos are too small for a mosaic.
    val belowMinimum = poolCount < AlbumMosaicCopy.MINIMUM_POOL
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(AlbumMosaicCopy.sheetTitleRes()),
                style = MaterialTheme.typography.titleMedium,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // Derived from belowMinimum. A count under MINIMUM_POOL gives the below-minimum text,
            // and a count equal to or above it gives the preview-unavailable text.
            val message =
                if (belowMinimum) {
                    stringResource(AlbumMosaicCopy.poolBelowMinimumRes())
                } else {
                    stringResource(AlbumMosaicCopy.previewUnavailableRes())
                }
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = SysaTraColors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // Done calls onDismiss directly without hiding the sheet state first, so the sheet
            // closes only when the caller removes it from composition.
            TextButton(onClick = onDismiss) {
                Text(stringResource(com.sysatra.app.R.string.albums_mosaic_done))
            }
        }
    }
}
