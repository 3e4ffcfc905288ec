/*
 * Moves one system album's bucket id into or out of the shared selection set.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState

private class SystemAlbumImportToggle(
    private val checked: Boolean,
    private val album: SystemMediaAlbumSummary,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val state = selected
        // checked is fixed when the object is built: true removes the id and false adds it, and
        // set semantics make repeats harmless.
        state.value = if (checked) {
            state.value - album.bucketId
        } else {
            state.value + album.bucketId
        }
    }
}
