/*
 * Provides the building blocks of the people overflow menu: a round 32dp trigger button, a styled
 * DropdownMenu host, section labels, dividers and menu rows. The caller owns the expanded flag.
 * The button only reports clicks, and the dropdown shows its content while expanded is true and
 * calls onDismiss on an outside tap, so the caller must set the flag both ways. A row's click
 * never closes a menu by itself. Rows work in any column, and PeopleScreen's long-press dialog
 * uses them outside a dropdown.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

/** The round "more" button that opens the people overflow menu. */
@Composable
internal fun PeopleEllipsisCircleButton(
    onClick: () -> Unit,
    cd: String,
    modifier: Modifier = Modifier,
) {
    // The description is set on the clickable box while the icon's description is null, so
    // accessibility services announce the button once with cd rather than twice.
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(SysaTraColors.surface)
            .clickable(onClick = onClick)
            .semantics { contentDescription = cd },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = null,
            tint = SysaTraColors.onBackground,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Hosts the overflow content with the people menu styling. The width stays between 188dp and
 * 248dp, so a menu of short labels is not narrow and long labels wrap inside 248dp.
 */
@Composable
internal fun PeopleOverflowDropdownMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A tonalElevation of 0 keeps the container exactly SysaTraColors.surface, because Material 3
    // tonal elevation would tint it. The 8dp shadow alone sets the menu apart from the screen.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 188.dp, max = 248.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = SysaTraColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        content = content,
    )
}

/**
 * A small tertiary-colour caption that heads a group of rows. It has no bottom padding, so it sits
 * directly on the first row below it.
 */
@Composable
internal fun PeopleOverflowSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 0.dp),
        color = SysaTraColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 14.sp,
    )
}

@Composable
internal fun PeopleOverflowDivider() {
    // The border colour at 85% alpha, with 1dp of vertical padding, gives a thin separator between
    // menu sections.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 1.dp),
        color = SysaTraColors.border.copy(alpha = 0.85f),
    )
}

/**
 * A menu row; rows without [leadingIcon] keep an empty slot so their text lines up, and a
 * [selected] row shows a check at its end.
 */
@Composable
internal fun PeopleOverflowMenuItem(
    text: String,
    onClick: () -> Unit,
    leadingIcon: ImageVector? = null,
    selected: Boolean = false,
) {
    // clickable comes before padding, so the whole padded area takes the tap. The 30dp minimum
    // height includes that padding, which keeps a one-line row large enough to hit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 30.dp)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative and has no content description; the text carries the meaning.
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.textSecondary.copy(alpha = 0.72f),
            )
        } else {
            // The 14dp spacer matches the icon size, so text in rows without an icon starts at the
            // same x as text in rows with one.
            Spacer(modifier = Modifier.size(14.dp))
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 16.sp,
        )
        // Unselected rows reserve no end slot for the check; the weighted text simply extends into
        // that space.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = SysaTraColors.primary,
            )
        }
    }
}
