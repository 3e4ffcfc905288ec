/*
 * Arranges items into a fixed-column grid of equal-width cells using plain Compose rows rather
 * than a lazy grid, so every item is composed at once. The generic function does the layout, and
 * the three wrappers forward to it with a fixed column count and, for people clusters and named
 * groups, a fixed key function.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 已命名分组网格：每行四格。 */
const val PEOPLE_NAMED_GRID_COLUMNS = 4

/** 待命名网格：每行三格。 */
const val PEOPLE_PENDING_GRID_COLUMNS = 3

/** 按列数分行排布；末行不足时用等宽空白补齐，保持单元格等宽。 */
@Composable
internal fun <T> PeopleColumnGridGeneric(
    items: List<T>,
    columns: Int,
    modifier: Modifier = Modifier,
    itemKey: (T) -> Any,
    cell: @Composable (T) -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked needs a positive column count and throws otherwise; for example, 7 items in 3
        // columns give rows of 3, 3 and 1, and an empty list gives no rows.
        items.chunked(columns).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item ->
                    key(itemKey(item)) {
                        Box(
                            Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) { cell(item) }
                    }
                }
                // Fills the rest of a short row, so a final row of 1 item in 3 columns gets 2
                // spacers and its cell keeps the same width as a full row's.
                repeat(columns - rowItems.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
internal fun <T> PeopleThreeColumnGridGeneric(
    items: List<T>,
    modifier: Modifier = Modifier,
    itemKey: (T) -> Any,
    cell: @Composable (T) -> Unit,
) {
    PeopleColumnGridGeneric(items, 3, modifier, itemKey, cell)
}

@Composable
internal fun PeopleThreeColumnGridInternal(
    items: List<PersonClusterItem>,
    modifier: Modifier = Modifier,
    cell: @Composable (PersonClusterItem) -> Unit,
) {
    // Cells are keyed by clusterId.
    PeopleColumnGridGeneric(items, 3, modifier, { it.clusterId }, cell)
}

@Composable
internal fun NamedGroupsGridInternal(
    groups: List<NamedGroup>,
    modifier: Modifier = Modifier,
    cell: @Composable (NamedGroup) -> Unit,
) {
    // Cells are keyed by group id, in rows of PEOPLE_NAMED_GRID_COLUMNS.
    PeopleColumnGridGeneric(groups, PEOPLE_NAMED_GRID_COLUMNS, modifier, { it.id }, cell)
}
