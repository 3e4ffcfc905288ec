/*
 * Shows a fully expanded modal bottom sheet with a title naming the person, a body text and one
 * full-width button that hands control back through callbacks. Swiping the sheet away or tapping
 * outside it calls onDismiss, and the button calls onStartSelectMode.
 */
package com.sysatra.feature.people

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

import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Bottom sheet offering to enter select mode to remove more photos of the person.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RemoveMorePhotosSheet(
    displayName: String,
    onDismiss: () -> Unit,
    onStartSelectMode: () -> Unit,
) {
    // With skipPartiallyExpanded set, the sheet has no half-height stop, so the button is visible
    // as soon as it opens.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            // displayName fills the placeholder in the title string resource.
            Text(
                text = stringResource(R.string.people_remove_more_title, displayName),
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.people_remove_more_body),
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The click only calls onStartSelectMode, so the caller must hide the sheet itself.
            SysaTraPrimaryButton(
                onClick = onStartSelectMode,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = stringResource(R.string.people_remove_more_primary))
            }
            // The trailing spacer keeps the button clear of the sheet's bottom edge.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
