package com.sysatra.core.design.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun UnseenCountBadge(
    count: Int,
    modifier: Modifier = Modifier
) {
    val text = UnseenBadgeLogic.badgeText(count)
    // An empty badge text means nothing is drawn, so callers need no separate count check.
    if (text.isEmpty()) return

    // A 50 percent corner gives a pill around text. The surface-coloured border sets the badge
    // apart from whatever it overlaps.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = SysaTraColors.unseenBadge,
        border = BorderStroke(1.5.dp, SysaTraColors.surface)
    ) {
        Text(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            text = text,
            color = SysaTraColors.surface,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun UnseenDot(
    modifier: Modifier = Modifier,
    size: Int = 8
) {
    Surface(
        modifier = modifier.size(size.dp),
        shape = RoundedCornerShape(50),
        color = SysaTraColors.unseenBadge,
        border = BorderStroke(1.5.dp, SysaTraColors.surface)
    ) {}
}
