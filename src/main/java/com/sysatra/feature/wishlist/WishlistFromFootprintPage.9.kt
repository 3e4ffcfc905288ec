package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.wishlistVisitDayLabel

@Composable
private fun WishlistFootprintDateRow(
    label: String,
    millis: Long,
    done: Boolean,
    opened: Boolean,
    now: Long,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all the leftover width, which pushes the day text and the
            // arrow to the end of the row.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.TextPrimary,
            )
            // The time is passed in as now rather than read here, so the day label follows the
            // caller's clock.
            Text(
                text = wishlistVisitDayLabel(millis, now, done),
                color = SysaTraColors.TextSecondary,
            )
            // The arrow points up while the date picker is open.
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.rotate(if (opened) 180f else 0f),
                tint = SysaTraColors.TextTertiary,
            )
        }
    }
}

@Composable
fun WishlistFootprintCard(
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the surface colour is cut to the rounded corners, and
    // padding comes after it so the colour also fills the 16dp inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SysaTraColors.Surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        content()
    }
}
