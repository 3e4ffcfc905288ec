package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings

/**
 * Saves the auto-collect form. Nothing happens when it cannot be saved. The first setup always
 * saves collection as on, and skipping "only me" photos needs "me" to be configured.
 */
internal fun persist(
    canSave: Boolean,
    onSave: (EventAlbumAutoCollectSettings) -> Unit,
    firstSetup: Boolean,
    meConfigured: Boolean,
    formDelegate: MutableState<EventAlbumAutoCollectSettingsForm.State>,
) {
    if (!canSave) return
    val form = formDelegate.value
    onSave(
        EventAlbumAutoCollectSettingsForm.makeSettings(
            form.copy(
                isEnabled = firstSetup || form.isEnabled,
                skipOnlyMe = form.skipOnlyMe && meConfigured,
            ),
        ),
    )
}
