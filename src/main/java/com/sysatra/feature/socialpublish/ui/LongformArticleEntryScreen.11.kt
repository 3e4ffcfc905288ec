package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors

// Menu entries: an optional entry that clears the value, then one entry per
// (value, label) option. Picking any entry closes the menu first.
@Composable
private fun ColumnScope.LongformFormMenuRowDropdownContent(
    allowClear: Boolean,
    onPick: (String) -> Unit,
    displayOptions: List<Pair<String, String>>,
    clearLabel: String,
    expanded: MutableState<Boolean>,
) {
    // The clear entry reports an empty string through onPick, so the caller sees clearing as
    // picking "".
    if (allowClear) {
        DropdownMenuItem(
            text = { Text(clearLabel) },
            onClick = {
                expanded.value = false
                onPick("")
            },
        )
    }
    // Entries appear in displayOptions order; the first of each pair goes to onPick and the second
    // is only displayed.
    displayOptions.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                expanded.value = false
                onPick(value)
            },
        )
    }
}

/**
 * The fixed 80dp width keeps every row's value starting at the same offset whatever the label
 * length; longer labels wrap inside it.
 */
@Composable
private fun LongformFieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.width(80.dp),
        color = SysaTraColors.textPrimary,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
    )
}

/**
 * Two 12dp arrows stacked into a 24dp-tall column. Both have null contentDescription, so
 * accessibility services skip them as decoration.
 */
@Composable
private fun LongformPickerChevrons() {
    Column(
        modifier = Modifier.padding(start = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = SysaTraColors.primary,
        )
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = SysaTraColors.primary,
        )
    }
}
