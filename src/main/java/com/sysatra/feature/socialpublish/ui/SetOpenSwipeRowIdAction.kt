/*
 * Turns a MutableState into the (String?) -> Unit open-row-id callback that the swipe helpers
 * take.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.MutableState

private class SetOpenSwipeRowIdAction(
    private val openSwipeRowId: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(id: String?) {
        openSwipeRowId.value = id
    }
}
