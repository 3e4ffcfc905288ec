/*
 * Sealed set of memoir import dialog states: a removal confirmation naming one entry id, or a
 * titled outcome message.
 */
package com.sysatra.feature.socialpublish.ui

/**
 * Dialog state for memoir import selection.
 */
sealed class MemoirImportDialog {
    data class RemoveConfirm(
        val entryId: String,
    ) : MemoirImportDialog()

    data class Outcome(
        val title: String,
        val message: String,
        val dismissOnOk: Boolean,
    ) : MemoirImportDialog()
}
