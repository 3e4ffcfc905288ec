/*
 * Holds the same inputs as the first persist action and, each time it is called with no arguments,
 * passes them unchanged to persist.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings

internal class EventAlbumAutoCollectSettingsPersistSecond(
    private val canSave: Boolean,
    private val onSave: (EventAlbumAutoCollectSettings) -> Unit,
    private val firstSetup: Boolean,
    private val meConfigured: Boolean,
    private val formDelegate: MutableState<EventAlbumAutoCollectSettingsForm.State>,
) : () -> Unit {
    /**
     * Only formDelegate can reflect edits made after construction; the three Booleans and onSave
     * stay exactly as they were captured.
     */
    override fun invoke() = persist(canSave, onSave, firstSetup, meConfigured, formDelegate)
}
