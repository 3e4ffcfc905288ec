/*
 * Compose building blocks for a grouped, card-style list. LongformGroupedSection draws an optional
 * small title, then a rounded surface card holding the caller's content, then an optional footer.
 * The content lambda runs in a ColumnScope and is meant to hold rows. LongformGroupedRow is the
 * shared row shell: padding, optional click and an optional inset divider below. The nav, action
 * and hint rows each fill that shell with their own layout. Rows default to drawing a divider, so
 * the last row in a card shows one unless it passes showDivider = false.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * 分组区块：可选标题、圆角卡片内的内容与可选脚注。
 */
@Composable
fun LongformGroupedSection(
    title: String,
    modifier: Modifier = Modifier,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An empty title emits no Text, so the 6dp spacing applies only between the card and the
        // footer.
        if (title.isNotEmpty()) {
            Text(
                title,
                style = MaterialTheme.typography.labelSmall,
                color = SysaTraColors.textTertiary,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = SysaTraColors.surface,
        ) {
            // The inner Column has no spacing, so rows are separated only by their own padding and
            // dividers.
            Column(Modifier.fillMaxWidth()) { content() }
        }
        // Both null and "" hide the footer.
        if (!footer.isNullOrEmpty()) {
            Text(
                footer,
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textTertiary,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }
    }
}

/** 紧凑行：可选点击，底部可选分隔线 */
@Composable
fun LongformGroupedRow(
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The outer modifier goes on this Column, so it covers both the row and its divider.
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
                )
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            content()
        }
        // The divider is inset 16dp on each side to line up with the row's horizontal content
        // padding.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = SysaTraColors.border,
            )
        }
    }
}

/**
 * Navigation row: a title with an optional subtitle on the left, and an optional trailing value
 * and chevron on the right. The strong flags turn the title or trailing text from the normal text
 * colours to primary.
 */
@Composable
fun LongformGroupedNavRow(
    title: String,
    subtitle: String? = null,
    trailing: String? = null,
    leadingStrong: Boolean = false,
    trailingStrong: Boolean = false,
    chevron: Boolean = true,
    showDivider: Boolean = true,
    onClick: () -> Unit,
) {
    LongformGroupedRow(onClick = onClick, showDivider = showDivider) {
        // weight(1f) makes the text column take the leftover width, which pushes the trailing text
        // and chevron to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                color = if (leadingStrong) SysaTraColors.primary else SysaTraColors.textPrimary,
            )
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = SysaTraColors.textSecondary)
            }
        }
        if (!trailing.isNullOrEmpty()) {
            Text(
                trailing,
                style = MaterialTheme.typography.bodyMedium,
                color = if (trailingStrong) SysaTraColors.primary else SysaTraColors.textSecondary,
                modifier = Modifier.padding(end = if (chevron) 4.dp else 0.dp),
            )
        }
        if (chevron) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = SysaTraColors.textTertiary,
            )
        }
    }
}

/**
 * Action row: a primary-coloured label with an optional leading icon, clickable across its full
 * width.
 */
@Composable
fun LongformGroupedActionRow(
    label: String,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit,
    showDivider: Boolean = true,
) {
    LongformGroupedRow(onClick = onClick, showDivider = showDivider) {
        // With no icon, the label starts right at the 16dp row padding. With an icon, a 12dp gap
        // follows it.
        leadingIcon?.let {
            Icon(it, contentDescription = null, tint = SysaTraColors.primary, modifier = Modifier.padding(end = 12.dp))
        }
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            color = SysaTraColors.primary,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun LongformGroupedHintRow(text: String, showDivider: Boolean = false) {
    // Non-clickable informational row. Unlike the other rows, it draws no divider by default.
    LongformGroupedRow(onClick = null, showDivider = showDivider) {
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = SysaTraColors.textTertiary,
            modifier = Modifier.weight(1f),
        )
    }
}
