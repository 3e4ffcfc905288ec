/*
 * Callback object that puts its row into the shared pending-delete state, replacing any row
 * already there.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.MutableState

private class PendingDeleteAction(
    private val row: StylePersonaRowUi,
    private val personaPendingDelete: MutableState<StylePersonaRowUi?>,
) : () -> Unit {
    override fun invoke() {
        personaPendingDelete.value = row
    }
}
