/*
 * Draws one persona row of a lazy list by index, showing a plain card for rows with no id and a
 * swipe-to-delete wrapper otherwise. Swipe rows share two state holders: openSwipeRowId passes the
 * id of the open row into each wrapper, and personaPendingDelete receives the row whose delete was
 * requested. Callbacks are wrapped in remember so that recompositions reuse them.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class StylePersonaItemContent(
    private val items: List<StylePersonaRowUi>,
    private val viewModel: StylePersonaSettingsViewModel,
    private val onEditPersonaContext: (String, String) -> Unit,
    private val openSwipeRowId: MutableState<String?>,
    private val personaPendingDelete: MutableState<StylePersonaRowUi?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the list's item count has to match items.size.
        val row = items[index]
        val id = row.id
        // Rows without an id are shown without swipe-to-delete.
        if (id == null) {
            val onKeep: () -> Unit = remember(viewModel) { StylePersonaViewModelAction(viewModel) }
            val onEdit: () -> Unit =
                remember(onEditPersonaContext, row) { StylePersonaEditAction(onEditPersonaContext, row) }
            StylePersonaRowCard(row, onKeep, onEdit)
        } else {
            // Reading the value here makes this item recompose whenever the open row changes.
            val openRowId = openSwipeRowId.value
            val onSwipeStart: (String) -> Unit = remember { StylePersonaSwipeAction(openSwipeRowId) }
            val onRequestDelete: () -> Unit =
                remember(row) { StylePersonaDeleteAction(row, personaPendingDelete) }
            PersonaSwipeToDelete(
                rowId = id,
                openRowId = openRowId,
                onSwipeStart = onSwipeStart,
                onRequestDelete = onRequestDelete,
                content = {
                    StylePersonaSwipeContent(row, viewModel, onEditPersonaContext)
                },
            )
        }
    }
}
