package com.sysatra.core.design.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

// Disabled rows keep their layout and fade to this alpha.
private const val DISABLED_ALPHA = 0.38f

// Title over an optional second line, shared by the rows below.
@Composable
private fun RowTexts(
    title: String,
    secondLine: String?,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text(
            text = title,
            color = SysaTraColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (!secondLine.isNullOrBlank()) {
            Text(
                text = secondLine,
                modifier = Modifier.padding(top = 2.dp),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A settings section: an optional label above a white rounded card that holds the rows, and an
 * optional footer note below it. A blank title shows no label.
 *
 * [header] is another name for [title].
 */
@Composable
fun SysaTraSettingsGroup(
    title: String = "",
    modifier: Modifier = Modifier,
    footer: String? = null,
    header: String = title,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 16dp side margin is the group's own, so screens can place groups edge to edge. The label
    // and footer sit a further 4dp in, in line with the rows' text.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        if (header.isNotBlank()) {
            Text(
                text = header,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(SysaTraRadius.lg.dp),
            color = SysaTraColors.surface,
        ) {
            Column(content = content)
        }
        if (!footer.isNullOrBlank()) {
            Text(
                text = footer,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                color = SysaTraColors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * One row of a settings group: a leading emoji [icon], the [title] with an optional [subtitle],
 * then any [badge] text, unread [badgeCount], [trailingIcon] and a chevron.
 *
 * The row is clickable only when [onClick] is given, and the chevron shows only then. Screens
 * name some slots differently: [iconEmoji], [emoji] and [leading] are other names for [icon],
 * [description] for [subtitle], and [chevron] for [showChevron].
 */
@Composable
fun SysaTraSettingsRow(
    icon: String? = null,
    title: String,
    subtitle: String? = null,
    showChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: String? = null,
    badgeCount: Int = 0,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    showDivider: Boolean = false,
    chevron: Boolean = showChevron,
    description: String? = null,
    iconEmoji: String? = null,
    emoji: String? = null,
    leading: String? = null,
) {
    val glyph = icon ?: iconEmoji ?: emoji ?: leading
    val secondLine = subtitle ?: description
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .alpha(if (enabled) 1f else DISABLED_ALPHA),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank emoji (some rows pass "") leaves no gap.
            if (!glyph.isNullOrBlank()) {
                Text(
                    text = glyph,
                    modifier = Modifier.padding(end = 12.dp),
                    fontSize = 20.sp,
                )
            }
            if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp).size(20.dp),
                    tint = SysaTraColors.primary,
                )
            }
            RowTexts(title = title, secondLine = secondLine, modifier = Modifier.weight(1f))
            if (!badge.isNullOrBlank()) {
                Surface(
                    modifier = Modifier.padding(start = 8.dp),
                    shape = RoundedCornerShape(50),
                    color = SysaTraColors.primarySubtle,
                ) {
                    Text(
                        text = badge,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = SysaTraColors.primaryInk,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Draws nothing for a count of zero or less.
            UnseenCountBadge(count = badgeCount, modifier = Modifier.padding(start = 8.dp))
            if (trailingIcon != null) {
                Icon(
                    imageVector = trailingIcon,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 8.dp).size(20.dp),
                    tint = SysaTraColors.primary,
                )
            }
            if (chevron && onClick != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 4.dp),
                    tint = SysaTraColors.textTertiary,
                )
            }
        }
        if (showDivider) {
            SysaTraSettingsDivider()
        }
    }
}

/**
 * A row with a switch. [description] is another name for [subtitle], and [isChecked] for
 * [checked].
 */
@Composable
fun SysaTraSettingsToggleRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    description: String? = null,
    isChecked: Boolean = checked,
) {
    val secondLine = subtitle ?: description
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTexts(
            title = title,
            secondLine = secondLine,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp)
                .alpha(if (enabled) 1f else DISABLED_ALPHA),
        )
        // The switch shows the caller's state only; a tap reports the wanted value and the caller
        // decides whether the state changes.
        Switch(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = SysaTraColors.surface,
                checkedTrackColor = SysaTraColors.primary,
            ),
        )
    }
}

/**
 * Hairline between rows of a group, inset to the rows' text.
 */
@Composable
fun SysaTraSettingsDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(start = 16.dp),
        thickness = 0.5.dp,
        color = SysaTraColors.border,
    )
}

/**
 * A centred row in the error colour for actions such as signing out or deleting the account.
 */
@Composable
fun SysaTraDestructiveSettingsRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = SysaTraColors.error,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
