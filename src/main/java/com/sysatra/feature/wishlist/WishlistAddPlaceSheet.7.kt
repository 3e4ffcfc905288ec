package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = SysaTraColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun RecentPlaceChip(
    label: String,
    handedOver: Boolean,
    onClick: () -> Unit
) {
    // Clip precedes background and clickable so both the fill and the press ripple keep the 8dp
    // corners; padding comes last so the whole padded chip takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.surfaceElevated)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            color = if (handedOver) SysaTraColors.textSecondary else SysaTraColors.textPrimary,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun AddKindChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier goes first and fillMaxWidth after it, so a row can pass a weight and
    // the centred label spans that share.
    Text(
        text = label,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (selected) {
                    // Same 16% primary tint as a selected AnchorChip, so both chip kinds look
                    // alike when chosen.
                    SysaTraColors.primary.copy(alpha = 0.16f)
                } else {
                    SysaTraColors.surface
                }
            )
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        color = if (selected) SysaTraColors.primary else SysaTraColors.textPrimary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun AnchorChip(
    label: String,
    selected: Boolean,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // While loading, the chip grows taller by the 16dp spinner plus its 4dp gap, not wider.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) SysaTraColors.primary.copy(alpha = 0.16f) else SysaTraColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Small spinner above the label while the anchor is being resolved
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .size(16.dp),
                strokeWidth = 2.dp,
                color = SysaTraColors.primary
            )
        }
        Text(
            text = label,
            color = if (selected) SysaTraColors.primary else SysaTraColors.textPrimary,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
