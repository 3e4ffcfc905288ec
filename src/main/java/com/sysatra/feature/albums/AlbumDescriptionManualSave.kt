/*
 * Saves the typed text through onSave with no snapshot, holding isWorking true throughout, then
 * either dismisses or shows a localized save-failed message.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sysatra.core.model.AlbumDescriptionGenerationSnapshotDto

internal suspend fun manualSave(
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onSave: suspend (String, AlbumDescriptionGenerationSnapshotDto?) -> Unit,
    manualText: MutableState<String>,
    onDismiss: () -> Unit,
    context: Context,
) {
    isWorking.value = true
    errorMessage.value = null
    runCatching {
        // Trimming drops leading and trailing whitespace before onSave receives the text.
        onSave(manualText.value.trim(), null)
    }.onSuccess {
        onDismiss()
    }.onFailure {
        errorMessage.value = context.getString(AlbumDescriptionCopy.saveFailedRes())
    }
    isWorking.value = false
}
