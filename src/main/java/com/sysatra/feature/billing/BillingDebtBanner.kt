/*
 * Renders a warning-tinted card of what is owed. The card holds a badge and title row, one
 * label-and-amount row per debt line, and an explanatory paragraph when the wallet is negative. An
 * empty list draws nothing at all.
 */
package com.sysatra.feature.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

/**
 * Warning card listing what is owed, one row per debt line; walletNegative adds the body text
 * that explains the owed amounts are settled first.
 */
@Composable
fun BillingDebtBanner(
    debtLines: List<BillingDebtLine>,
    walletNegative: Boolean,
    modifier: Modifier = Modifier,
) {
    // An empty list hides the whole card even when walletNegative is true, because the body text
    // is drawn inside the card.
    if (debtLines.isEmpty()) return
    // Clip, background and border use the same rounded shape, so the tint and the outline meet at
    // the corners. Padding comes last, so the content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SysaTraRadius.md.dp))
            .background(SysaTraColors.warning.copy(alpha = 0.08f))
            .border(1.dp, SysaTraColors.warning.copy(alpha = 0.20f), RoundedCornerShape(SysaTraRadius.md.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // RoundedCornerShape(50) sets a 50 percent corner radius, which gives the badge fully
            // rounded pill ends.
            Text(
                text = stringResource(R.string.billing_debt_badge),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(SysaTraColors.warning)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = SysaTraColors.surface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.billing_debt_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        debtLines.forEach { line ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // The weight gives the label all the width the amount does not use, which pushes
                // the amount to the right edge. A long label wraps within that space.
                Text(
                    text = stringResource(line.labelRes),
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The amount text comes from billingDebtLineValue, which is given the whole line
                // rather than a single field.
                Text(
                    text = billingDebtLineValue(line),
                    color = SysaTraColors.warning,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (walletNegative) {
            // This small spacer is added on top of the column's 6 dp spacing before the body
            // paragraph.
            Spacer(Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.billing_debt_body),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
