/*
 * Draws a pill-shaped label marking paid content, in the accent color on a 12% accent background.
 * The text comes from LongformArticleCopy: a label with the credit count when credits is positive,
 * otherwise a plain paid label. Compact mode shrinks the padding and font size.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

@Composable
fun DraftPaidBadgeChip(
    credits: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Zero or negative credits both fall through to the plain label, so credits = 0 shows no
    // count.
    val label =
        if (credits > 0) {
            val context = LocalContext.current
            // The count label is built from Resources directly rather than through stringResource,
            // because paidBadgeWithCredits takes the resources and the count.
            LongformArticleCopy.paidBadgeWithCredits(context.resources, credits)
        } else {
            stringResource(LongformArticleCopy.paidBadgeRes())
        }
    Text(
        text = label,
        modifier = modifier
            .background(
                color = SysaTraColors.accent.copy(alpha = 0.12f),
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        color = SysaTraColors.accent,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = if (compact) 11.sp else 12.sp,
        ),
    )
}
