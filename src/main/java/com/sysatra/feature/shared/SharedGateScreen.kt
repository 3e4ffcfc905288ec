/*
 * Renders the intro gate for the shared features: a full-screen column with a title, subtitle,
 * body and notice, followed by one primary button that hands control back through onComplete.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton

/**
 * Introductory gate screen for the shared features; [onComplete] runs when the user continues.
 */
@Composable
fun SharedGateScreen(onComplete: () -> Unit) {
    // Background is applied before padding, so the colour fills the whole screen while the content
    // is inset by 24dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.shared_gate_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // The 16dp gap sets the title apart; the three following texts are spaced 8dp apart.
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.shared_gate_subtitle), color = SysaTraColors.textSecondary)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.shared_gate_body), color = SysaTraColors.textSecondary)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.shared_gate_notice), color = SysaTraColors.textTertiary)
        // The weighted spacer takes all leftover height in the full-size column, which pushes the
        // button to the bottom edge.
        Spacer(Modifier.weight(1f))
        // The screen keeps no state, so each click simply calls onComplete and the caller decides
        // what comes next.
        SysaTraPrimaryButton(onClick = onComplete) {
            Text(stringResource(R.string.shared_gate_cta))
        }
    }
}
