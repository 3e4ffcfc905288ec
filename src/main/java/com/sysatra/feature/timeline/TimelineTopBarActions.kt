/*
 * Provides two clickable actions: an icon centred in a fixed 32dp box with an unbounded circular
 * ripple, and a short semibold text label in the primary colour. Each forwards taps to the
 * caller's onClick and applies the caller's modifier first; they share no state.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun TimelineTopBarActionIcon(
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same interaction source, and with it the ripple's state, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // The 16dp ripple radius is half the 32dp box, so the circle just spans its width; centring
    // the 18dp icon leaves 7dp on each side.
    Box(
        modifier = modifier
            .size(32.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = false, radius = 16.dp),
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.textSecondary,
        )
    }
}

@Composable
fun TimelineTopBarSelectAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after clickable in the chain, so the padded area is part of the tap target.
    Text(
        text = stringResource(R.string.timeline_select),
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = SysaTraColors.primary,
        style = androidx.compose.ui.text.TextStyle(
            fontSize = 13.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        ),
    )
}
