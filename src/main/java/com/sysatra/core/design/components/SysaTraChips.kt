package com.sysatra.core.design.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

private val ChipShape = RoundedCornerShape(50)

/**
 * A capsule for one option of a single-choice row. Selected, it fills with [selectedFill]
 * ([selectedColor] unless given), with light text on a dark fill and primary ink on a light one;
 * unselected, it is white with a border and [unselectedContentColor] text. [title] is another
 * name for [label].
 */
@Composable
fun SysaTraCapsuleChip(
    label: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectedColor: Color = SysaTraColors.primary,
    selectedFill: Color = selectedColor,
    unselectedContentColor: Color = SysaTraColors.textPrimary,
    title: String? = null,
) {
    val selectedContentColor =
        if (selectedFill.luminance() > 0.5f) SysaTraColors.primaryInk else SysaTraColors.surface
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ChipShape,
        color = if (selected) selectedFill else SysaTraColors.surface,
        border = if (selected) null else BorderStroke(1.dp, SysaTraColors.border),
    ) {
        Text(
            text = label ?: title.orEmpty(),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = if (selected) selectedContentColor else unselectedContentColor,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * A toggle chip; [content] is its label.
 */
@Composable
fun SysaTraChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = content,
        modifier = modifier,
        enabled = enabled,
        shape = ChipShape,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = SysaTraColors.primarySubtle,
            selectedLabelColor = SysaTraColors.primaryInk,
        ),
    )
}

/**
 * A suggestion chip that acts once when tapped.
 */
@Composable
fun SysaTraAssistChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    AssistChip(
        onClick = onClick,
        label = { Text(label) },
        modifier = modifier,
        enabled = enabled,
        shape = ChipShape,
        colors = AssistChipDefaults.assistChipColors(labelColor = SysaTraColors.textSecondary),
    )
}

/**
 * A chip for an added entry, with a close mark; tapping the chip calls [onDelete].
 */
@Composable
fun SysaTraRemovableChip(
    label: String,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    InputChip(
        selected = false,
        onClick = onDelete,
        label = { Text(label) },
        modifier = modifier,
        enabled = enabled,
        trailingIcon = {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        },
        shape = ChipShape,
    )
}
