/*
 * Holds the id set and the ordered selection state, and toggles each given photo id through
 * toggleSelected.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.MutableState

class ToggleSelectedAction(
    private val selectedIds: Set<Long>,
    private val selectedOrder: MutableState<List<Long>>,
) : (Long) -> Unit {
    override fun invoke(photoId: Long) {
        toggleSelected(selectedIds = selectedIds, selectedOrder = selectedOrder, photoId = photoId)
    }
}
