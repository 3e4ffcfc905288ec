/*
 * Renders one confirmation grid cell. It casts the item at the index to a candidate and passes a
 * remembered toggle action to the cell.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ConfirmCellContent(
    private val items: List<Any?>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // This throws if the item at that index is not a candidate.
        val candidate = items[index] as AlbumImportCandidate
        val toggle = remember(onToggle, candidate) {
            ConfirmToggleAction(onToggle, candidate)
        }
        ImportCandidateCell(candidate, toggle)
    }
}
