/*
 * Shows a modal bottom sheet in which the user picks one region from options, or the "all" entry,
 * which stands for a blank value. The search text is kept in saveable state and passed with
 * options to wishlistRegionPickerOptions, and the list it returns is drawn as selectable rows
 * beneath a fixed "all" row. A choice is reported through onSelect with the region string, or an
 * empty string for "all". The sheet never closes itself on selection: only the close button and
 * the sheet's own dismiss request call onDismiss. Focus on the search field drives a
 * LaunchedEffect that expands the sheet.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.wishlistRegionPickerOptions

/** 願望清單地區：選「全部」或清單之一，可搜尋篩選。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistRegionPickerSheet(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query is kept by rememberSaveable, so typed text survives recreation such as rotation,
    // while searchFocused uses plain remember and starts false again.
    var query by rememberSaveable { mutableStateOf("") }
    var searchFocused by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    // Recomputed only when options or query changes (compared by equality); otherwise the cached
    // list is reused across recompositions.
    val filtered =
        remember(options, query) { wishlistRegionPickerOptions(options, query) }

    val cs = MaterialTheme.colorScheme
    // Surfaces with luminance below 0.5 count as dark and take theme colours; otherwise the
    // SysaTra palette is used.
    val isDark = cs.surface.luminance() < 0.5f
    // Each of the following colours takes a theme colour-scheme role when dark and a SysaTraColors
    // value otherwise, so every part of the sheet switches together.
    val sheetContainer = if (isDark) cs.surface else SysaTraColors.surface
    val pickerTextPrimary = if (isDark) cs.onSurface else SysaTraColors.textPrimary
    val pickerTextSecondary = if (isDark) cs.onSurfaceVariant else SysaTraColors.textSecondary
    val pickerFieldFill = if (isDark) cs.surfaceContainerHigh else SysaTraColors.background
    val pickerRowSelected = if (isDark) cs.primaryContainer else SysaTraColors.primarySubtle
    val pickerOnSelectedRow = if (isDark) cs.onPrimaryContainer else SysaTraColors.primaryInk

    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Caps the content at 85% of the screen height, e.g. a 800dp-tall screen gives 800 * 0.85 =
    // 680dp; the Int height becomes a Float before dp is applied.
    val sheetMaxHeight: Dp = (screenHeightDp * 0.85f).dp
    // Expand the sheet fully once the search field gains focus
    LaunchedEffect(searchFocused) {
        // Only a gain of focus acts; losing focus leaves the sheet where it is. If the key changes
        // while expand() is still animating, the effect's coroutine is cancelled.
        if (searchFocused) sheetState.expand()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = sheetContainer,
    ) {
        // selectableGroup marks the "all" row and the list rows, all children of this Column, as a
        // single radio group for accessibility services.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = sheetMaxHeight)
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .selectableGroup(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width and pushes the close button to the
                // end of the row.
                Text(
                    text = stringResource(R.string.wishlist_region_picker_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = pickerTextPrimary,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                )
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.wishlist_close),
                        tint = pickerTextSecondary,
                    )
                }
            }
            // Every keystroke updates query, which reruns the remembered filtering above. The
            // focus callback feeds searchFocused, which restarts the LaunchedEffect.
            TextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .onFocusChanged { searchFocused = it.isFocused },
                placeholder = { Text(stringResource(R.string.wishlist_region_picker_search_hint)) },
                leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
                shape = RoundedCornerShape(12.dp),
                colors =
                    TextFieldDefaults.colors(
                        focusedTextColor = pickerTextPrimary,
                        unfocusedTextColor = pickerTextPrimary,
                        focusedContainerColor = pickerFieldFill,
                        unfocusedContainerColor = pickerFieldFill,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedLeadingIconColor = pickerTextSecondary,
                        unfocusedLeadingIconColor = pickerTextSecondary,
                        focusedPlaceholderColor = pickerTextSecondary,
                        unfocusedPlaceholderColor = pickerTextSecondary,
                    ),
            )
            val allLabel = stringResource(R.string.wishlist_filter_region_all)
            // Any blank selected value, whether empty or whitespace-only, marks "all" as selected;
            // choosing "all" always reports the empty string.
            val allSelected = selected.isBlank()
            WishlistRegionPickerRow(
                label = allLabel,
                selected = allSelected,
                textColor = pickerTextPrimary,
                selectedTextColor = pickerOnSelectedRow,
                selectedBackground = pickerRowSelected,
                onClick = { onSelect("") },
            )
            // The divider colour follows the same dark/light split as the other picker colours.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (isDark) cs.outlineVariant else SysaTraColors.border,
            )
            // weight(1f, fill = false) gives the list at most the height left inside the capped
            // Column but lets it shrink to its content, so a short list does not leave empty space
            // and a long one scrolls.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // When the list is empty, only this message is added; the items call below then
                // adds no rows.
                if (filtered.isEmpty()) {
                    item {
                        Text(
                            text = stringResource(R.string.wishlist_region_picker_empty),
                            style = MaterialTheme.typography.bodyLarge,
                            color = pickerTextSecondary,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
                // Each region string is its own key, and Compose requires lazy keys to be unique,
                // so filtered must not hold the same string twice. Selection is an exact string
                // comparison with selected.
                items(filtered, key = { it }) { region ->
                    WishlistRegionPickerRow(
                        label = region,
                        selected = selected == region,
                        textColor = pickerTextPrimary,
                        selectedTextColor = pickerOnSelectedRow,
                        selectedBackground = pickerRowSelected,
                        onClick = { onSelect(region) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one radio-style row: the label takes the remaining width, and a check mark marks the
 * selected row, tinted with selectedTextColor.
 */
@Composable
private fun WishlistRegionPickerRow(
    label: String,
    selected: Boolean,
    textColor: Color,
    selectedTextColor: Color,
    selectedBackground: Color,
    onClick: () -> Unit,
) {
    // clip comes before background and selectable so both the fill and the press ripple get the
    // rounded corners. heightIn(min = 48.dp) keeps each row at least 48dp tall, and padding is
    // applied inside the clickable area.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) selectedBackground else Color.Transparent)
                .selectable(
                    selected = selected,
                    onClick = onClick,
                    role = Role.RadioButton,
                ).heightIn(min = 48.dp)
                .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            color = if (selected) selectedTextColor else textColor,
            modifier = Modifier.weight(1f),
        )
        // The unselected branch reserves the same 20dp as the icon, so the label width does not
        // change when a row becomes selected.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = selectedTextColor,
                modifier = Modifier.size(20.dp),
            )
        } else {
            Spacer(Modifier.size(20.dp))
        }
    }
}
