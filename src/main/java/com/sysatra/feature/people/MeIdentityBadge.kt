/*
 * Draws a small pill-shaped label showing the localized people_badge_me string, filled with the
 * theme's secondary color, ringed in the surface color and shifted 4 dp right and down from
 * wherever the caller places it.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun MeIdentityBadge(modifier: Modifier = Modifier) {
    // The label is read once and used both as the visible text and as the accessibility
    // description, so the two always match.
    val badgeLabel = stringResource(R.string.people_badge_me)
    Surface(
        modifier =
            modifier
                .offset(x = 4.dp, y = 4.dp)
                .semantics { contentDescription = badgeLabel },
        shape = RoundedCornerShape(50),
        color = SysaTraColors.secondary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(2.dp, SysaTraColors.surface),
    ) {
        // The lettering reuses the border's surface color, so ring and text stand out together
        // against the secondary fill.
        Text(
            text = badgeLabel,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = SysaTraColors.surface,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
