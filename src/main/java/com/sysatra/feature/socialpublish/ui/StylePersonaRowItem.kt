/*
 * Wraps StylePersonaRowCard for one row: selecting passes row.id to setActive, and editing passes
 * row.id and row.title to onEditPersonaContext.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable

@Composable
private fun StylePersonaRowItem(
    row: StylePersonaRowUi,
    viewModel: StylePersonaSettingsViewModel,
    onEditPersonaContext: (String?, String?) -> Unit,
) {
    StylePersonaRowCard(
        row = row,
        onSelect = { viewModel.setActive(row.id) },
        onEdit = { onEditPersonaContext(row.id, row.title) },
    )
}
