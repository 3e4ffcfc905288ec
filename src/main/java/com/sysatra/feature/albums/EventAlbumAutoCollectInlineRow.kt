/*
 * Draws a tappable, rounded inline row for an event album's auto-collect setting, with a sync
 * icon, a title and a trailing arrow. The single autoCollectOn flag picks both the title string
 * and the colours, and a tap anywhere on the row calls onClick. Corner radius, padding, spacing
 * and icon size all come from AlbumDetailInlineRowLayout.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun EventAlbumAutoCollectInlineRow(
    autoCollectOn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title string resource differs by state and comes from EventAlbumCopy; stringResource
    // needs a composable context, so it is resolved here rather than passed in.
    val title = if (autoCollectOn) {
        stringResource(EventAlbumCopy.menuTitleOnRes())
    } else {
        stringResource(EventAlbumCopy.menuTitleOffRes())
    }
    // When on, the icon is primary and the text primary; when off, the icon is tertiary and the
    // text secondary, so the off state reads muted.
    val iconTint = if (autoCollectOn) SysaTraColors.primary else SysaTraColors.textTertiary
    val titleColor = if (autoCollectOn) SysaTraColors.textPrimary else SysaTraColors.textSecondary
    // clip comes before background and clickable so both the fill and the tap ripple follow the
    // rounded corners; padding comes last so the padded area stays inside the clickable bounds.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AlbumDetailInlineRowLayout.cornerRadius))
            .background(SysaTraColors.secondarySubtle)
            .clickable(onClick = onClick)
            .padding(
                horizontal = AlbumDetailInlineRowLayout.horizontalPadding,
                vertical = AlbumDetailInlineRowLayout.verticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(AlbumDetailInlineRowLayout.iconSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative: contentDescription is null, so screen readers rely on the title
        // text.
        Icon(
            imageVector = Icons.Outlined.Sync,
            contentDescription = null,
            modifier = Modifier.size(AlbumDetailInlineRowLayout.iconSize),
            tint = iconTint,
        )
        // weight(1f) lets the title take all leftover width, which pushes the arrow to the row's
        // end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            color = titleColor,
        )
        // The arrow keeps the tertiary tint in both states.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(AlbumDetailInlineRowLayout.iconSize),
            tint = SysaTraColors.textTertiary,
        )
    }
}
