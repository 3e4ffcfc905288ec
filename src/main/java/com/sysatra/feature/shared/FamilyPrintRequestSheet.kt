/*
 * Shows a full-height modal bottom sheet offering a print request for an album, but only while the
 * print feature check passes. The caller owns visibility: dismissing calls onDismiss and the
 * button calls onSubmit.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.theme.SysaTraPrimaryButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyPrintRequestSheet(
    albumTitle: String,
    photoCount: Int,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    // When the check fails, nothing is composed, so no sheet appears and neither callback can
    // fire.
    if (!PrintSurfaceFeature.isEnabled()) return
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text(stringResource(R.string.shared_family_print_title))
            Spacer(Modifier.height(8.dp))
            // The title and count fill the resource's placeholders in that order, a string then an
            // integer.
            Text(
                stringResource(R.string.shared_family_print_body, albumTitle, photoCount),
            )
            Spacer(Modifier.height(16.dp))
            // Submitting does not close the sheet; it stays until the caller stops composing it.
            SysaTraPrimaryButton(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.shared_family_print_cta))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
