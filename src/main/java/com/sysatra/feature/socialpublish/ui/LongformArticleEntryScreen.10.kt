package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

@Composable
private fun LongformFormMenuRow(
    label: String,
    value: String?,
    placeholder: String,
    isPicker: Boolean,
    enabled: Boolean,
    labelAbove: Boolean = true,
    options: List<Pair<String, String>>,
    showClear: Boolean = false,
    onSelect: (String?) -> Unit,
) {
    // Menu open state is remembered per row and resets to closed when the row leaves composition.
    val expanded = remember { mutableStateOf(false) }
    // Non-picker rows pass a null onClick, so nothing sets expanded to true and the menu below
    // never opens for them.
    LongformGroupedRow(
        onClick = if (isPicker) ({ expanded.value = true }) else null,
        isEnabled = enabled,
    ) {
        if (labelAbove) {
            LongformFieldLabel(label)
            Spacer(Modifier.width(8.dp))
        } else {
            Text(
                text = label,
                color = SysaTraColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            )
            Spacer(Modifier.width(12.dp))
        }
        // The weighted spacer pushes the value and chevrons to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The Box anchors the dropdown to the value area rather than the whole row.
        Box {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null or blank value shows the placeholder, so a whitespace-only value counts
                // as unset.
                val shown = if (value.isNullOrBlank()) placeholder else value
                // A non-picker value always shows in the tertiary colour, even when set. Only a
                // picker with a non-blank value gets the primary colour.
                val valueColor = when {
                    !isPicker -> SysaTraColors.textTertiary
                    value.isNullOrBlank() -> SysaTraColors.textTertiary
                    else -> SysaTraColors.primary
                }
                Text(
                    text = shown,
                    color = valueColor,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (isPicker) {
                    LongformPickerChevrons()
                }
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                longformFormMenuItems(
                    options = options,
                    placeholder = placeholder,
                    showClear = showClear,
                    expanded = expanded,
                    onSelect = onSelect,
                )
            }
        }
    }
}
