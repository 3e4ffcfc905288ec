/*
 * Three small surfaces for passive messages, each wrapping a single Text: a neutral hint card, a
 * tinted banner with a leading info icon laid out in a Row, and a capsule status pill. The card
 * and banner append fillMaxWidth after the caller's modifier and span the available width, while
 * the pill sizes itself to its text. None of them takes a click handler.
 */
package com.sysatra.core.design.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

/**
 * A quiet full-width card holding one line or paragraph of guidance text.
 */
@Composable
fun SysaTraInfoHintCard(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Corners use the md radius token, while the banner below uses a fixed 10dp.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SysaTraRadius.md.dp),
        color = SysaTraColors.surface,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A full-width information banner with a leading info icon, in the style of OfflineBanner.
 */
@Composable
fun SysaTraInfoBanner(
    text: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = SysaTraColors.secondarySubtle,
    ) {
        // Centring keeps the 20dp icon level with the middle of the text when the text wraps to
        // several lines.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative; the text carries the message.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = SysaTraColors.Info,
            )
            Text(
                text = text,
                modifier = Modifier.padding(start = 10.dp),
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A pill-shaped status note in the primary tint.
 */
@Composable
fun SysaTraStatusPill(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The percent-based 50 corners make a full capsule at whatever height the text gives the pill.
    // With no fillMaxWidth, the pill hugs its content.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = SysaTraColors.primarySubtle,
    ) {
        // The padding sits inside the surface, so the tint extends 12dp beyond the text on each
        // side and 6dp above and below.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = SysaTraColors.primaryInk,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
