/*
 * Shared building blocks for the memoir generation screens: two card containers on the same 12dp
 * rounded card surface, a tappable grouped-list row, a chip, a round back button, a segmented
 * control and a menu picker. None of the selection widgets stores its own selection. The caller
 * passes the selected index in and gets taps back through callbacks, so it must pass the new index
 * back before the highlight moves. The only internal state is the menu picker's open flag.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.components.SysaTraCapsuleChip
import com.sysatra.core.design.theme.SysaTraColors

/** A white rounded card of the memoir generation screen, with an optional section title. */
@Composable
internal fun MemoirSectionCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied first, and then the card is stretched to full width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.card,
    ) {
        // The 16dp padding sits inside the card surface, and the shared row spacing separates the
        // title from each child and each child from the next.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(MemoirGenerationLayout.rowSpacing),
        ) {
            // A title that is null, empty or only whitespace draws no heading, so no spacing is
            // added above the content for it.
            if (!title.isNullOrBlank()) {
                Text(
                    text = title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
            }
            // The content runs in this Column's ColumnScope, so children can use weight and
            // horizontal alignment.
            content()
        }
    }
}

/** A card holding [MemoirGroupedListRow]s, split by dividers the caller draws. */
@Composable
internal fun MemoirGroupedListCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.card,
    ) {
        // There is no padding or spacing here, so the rows reach the card edges and sit flush
        // against each other.
        Column(content = content)
    }
}

/** A tappable row of a grouped list: its label and a chevron. */
@Composable
internal fun MemoirGroupedListRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    valueColor: Color = SysaTraColors.textPrimary,
    valueWeight: FontWeight = FontWeight.Normal,
) {
    // The modifier is clickable before padding, so the whole padded row takes the tap and shows
    // the ripple, not only the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width the chevron does not use, which keeps the
        // chevron at the end. valueColor and valueWeight style this label.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontWeight = valueWeight,
            color = valueColor,
        )
        // The chevron has no content description because the label text already describes the row.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = SysaTraColors.textSecondary,
        )
    }
}

/** A selectable capsule chip of the memoir generation options (years, photo count). */
@Composable
internal fun MemoirCapsuleChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This only passes its arguments through to the design-system chip.
    SysaTraCapsuleChip(label = text, selected = selected, onClick = onClick, modifier = modifier)
}

/** A round back button of the memoir screens' top bars. */
@Composable
internal fun MemoirCircleBackButton(onClick: () -> Unit) {
    // IconButton provides the touch target. Inside it, clip comes before background so the card
    // colour is painted as a circle, and the 6dp padding spaces the arrow inside that circle.
    IconButton(onClick = onClick) {
        Box(
            modifier = Modifier.clip(CircleShape).background(SysaTraColors.card).padding(6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = SysaTraColors.textPrimary,
            )
        }
    }
}

/** A single-choice segmented control over [labels]; [onSelect] gets the tapped index. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MemoirSegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        // A button is highlighted when its index equals selectedIndex, so an index outside the
        // list highlights none. itemShape uses the index and the count so only the outer ends are
        // rounded.
        labels.forEachIndexed { index, label ->
            SegmentedButton(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = labels.size),
            ) {
                Text(text = label, fontSize = 13.sp)
            }
        }
    }
}

/** A row with a label and the selected item, which opens a menu of [items]; [onSelect] gets the index. */
@Composable
internal fun MemoirMenuPickerRow(
    label: String,
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open flag is kept per call site with remember, so it resets when the row leaves
    // composition or the configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { expanded = true }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            color = SysaTraColors.textPrimary,
        )
        Box {
            Text(
                text = items.getOrElse(selectedIndex) { "" },
                fontSize = 15.sp,
                color = SysaTraColors.textSecondary,
            )
            // The menu sits in the same Box as the value text, so it opens anchored there. Tapping
            // outside closes it without calling onSelect.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each item closes the menu and then reports its index. Picking the item that is
                // already selected still calls onSelect.
                items.forEachIndexed { index, item ->
                    DropdownMenuItem(
                        text = { Text(item) },
                        onClick = {
                            expanded = false
                            onSelect(index)
                        },
                    )
                }
            }
        }
    }
}
