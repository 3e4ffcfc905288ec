/*
 * Shows a full-height modal sheet with a title, body text and a highlighted note, followed by a
 * confirm button and a dismiss button in one column. The sheet keeps no state of its own beyond
 * its sheet state. It stays on screen only while the caller keeps composing it, so both callbacks
 * must make the caller stop showing it.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Bottom sheet explaining person sharing, with a confirm and a dismiss action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonShareOnboardingSheet(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
  // Swiping the sheet away or tapping outside it calls the same onDismiss as the dismiss button,
  // so the caller cannot tell these apart; skipPartiallyExpanded opens the sheet straight to full
  // height.
  ModalBottomSheet(
      onDismissRequest = onDismiss,
      sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
      containerColor = SysaTraColors.background,
  ) {
    // Bottom padding keeps the buttons clear of the sheet's lower edge.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Text(
          text = stringResource(R.string.people_share_onboarding_title),
          style = MaterialTheme.typography.titleLarge,
          color = SysaTraColors.textPrimary,
          fontWeight = FontWeight.SemiBold,
      )
      Text(
          text = stringResource(R.string.people_share_onboarding_body),
          style = MaterialTheme.typography.bodyLarge,
          color = SysaTraColors.textPrimary,
      )
      // The note sits on the primary subtle colour at half alpha to set it apart from the body
      // text.
      Surface(
          shape = RoundedCornerShape(10.dp),
          color = SysaTraColors.primarySubtle.copy(alpha = 0.5f),
      ) {
        Text(
            text = stringResource(R.string.people_share_onboarding_note),
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = SysaTraColors.textPrimary,
        )
      }
      // Adds 8dp to the 16dp column gap, giving 24dp above the confirm button.
      Spacer(Modifier.height(8.dp))
      SysaTraPrimaryButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.people_share_onboarding_ok))
      }
      TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.people_share_onboarding_dismiss))
      }
    }
  }
}
