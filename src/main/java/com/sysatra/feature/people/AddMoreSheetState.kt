/*
 * States of the add-more sheet: loading, nothing found, or a candidate list.
 */
package com.sysatra.feature.people

sealed class AddMoreSheetState {
    data object Loading : AddMoreSheetState()
    data object Empty : AddMoreSheetState()
    data class Ready(val candidates: List<AddMoreCandidate>) : AddMoreSheetState()
}
