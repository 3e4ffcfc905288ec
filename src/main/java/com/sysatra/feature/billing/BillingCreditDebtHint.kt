/*
 * Renders a warning-tinted card about outstanding debt lines, and only when at least one line
 * exists. A pill-shaped title badge sits above a single body text that billingDebtHintLine builds
 * from the whole list, so this composable never iterates the lines itself.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

@Composable
fun BillingCreditDebtHint(
    lines: List<BillingDebtLine>,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing at all, not even the card frame, so callers can pass the list
    // without checking it first.
    if (lines.isEmpty()) return
    // Clip and border use the same rounded shape, so the tinted background stays inside the
    // outline. Padding comes last in the chain, so it insets the content rather than the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.warning.copy(alpha = 0.08f))
            .border(
                width = 1.dp,
                color = SysaTraColors.warning.copy(alpha = 0.20f),
                shape = RoundedCornerShape(SysaTraRadius.md.dp),
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // RoundedCornerShape(50) is a percentage, so the badge ends stay fully round whatever its
        // height.
        Text(
            text = stringResource(R.string.billing_debt_credit_hint_title),
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(SysaTraColors.warning)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = SysaTraColors.surface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = billingDebtHintLine(lines),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
