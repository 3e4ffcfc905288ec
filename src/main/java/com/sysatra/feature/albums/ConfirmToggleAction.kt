/*
 * Wraps a toggle callback and one candidate's local id into an action that takes no arguments.
 */
package com.sysatra.feature.albums

internal class ConfirmToggleAction(
    private val onToggle: (String) -> Unit,
    private val candidate: AlbumImportCandidate,
) : () -> Unit {
    override fun invoke() = onToggle(candidate.localId)
}
