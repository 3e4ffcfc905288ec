/*
 * Draws the full-width, tappable smart-picks row on the album detail screen: a sparkle icon, a
 * label and a trailing arrow. The single isOn flag chooses the label's string resource and also
 * the icon and label colors. The caller owns the on/off state and handles the click. All sizes and
 * spacing come from AlbumDetailInlineRowLayout.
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
import androidx.compose.material.icons.filled.AutoAwesome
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

/** 详情页智能入口：整行内联样式，按开关状态显示不同文案与颜色。 */
@Composable
fun AlbumSmartPicksInlineRow(
    isOn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The on and off states use two separate string resources, so each state can have its own
    // wording.
    val label =
        if (isOn) {
            stringResource(AlbumDetailMenuCopy.smartPicksInlineOnRes())
        } else {
            stringResource(AlbumDetailMenuCopy.smartPicksInlineOffRes())
        }
    // When off, both the icon and the label switch to muted colors.
    val iconTint = if (isOn) SysaTraColors.primary else SysaTraColors.textTertiary
    val labelColor = if (isOn) SysaTraColors.textPrimary else SysaTraColors.textSecondary
    // The modifier order matters here. Clip comes before background and clickable, so the fill and
    // the ripple keep the rounded corners. Clickable comes before padding, so the padded area also
    // responds to taps.
    Row(
        modifier =
            modifier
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
        // The icons have a null contentDescription, so accessibility services read only the label.
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(AlbumDetailInlineRowLayout.iconSize),
            tint = iconTint,
        )
        // weight(1f) gives the label all the width left over, which pushes the arrow to the far
        // end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = labelColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
        )
        // The auto-mirrored arrow flips in right-to-left layouts. Its tint stays the same whatever
        // isOn is.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(AlbumDetailInlineRowLayout.iconSize),
            tint = SysaTraColors.textTertiary,
        )
    }
}
