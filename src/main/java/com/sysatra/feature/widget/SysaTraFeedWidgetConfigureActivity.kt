package com.sysatra.feature.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.widgetfeed.WidgetAlbumIndexEntry

/**
 * A selectable album row with a radio button and the album name.
 */
@Composable
fun AlbumChoiceRow(
    entry: WidgetAlbumIndexEntry,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = SysaTraColors
    // Modifier order matters here. Clip comes before background and clickable, so the fill and
    // ripple follow the rounded corners. Padding comes last, so the padded area is clickable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) {
                    colors.primarySubtle
                } else {
                    colors.surface
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shares the row's onClick, so tapping the radio or the row selects the album.
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = colors.primary,
                unselectedColor = colors.textTertiary,
            ),
        )
        Spacer(Modifier.width(4.dp))
        // Weight gives the name whatever width the radio button and spacer leave.
        Text(
            text = entry.name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 16.sp,
        )
    }
}
