/*
 * Saves a chosen candidate's text with its snapshot. Only on success does it pass savedBatch to
 * onUpdateBatch, replace it in batches and dismiss; otherwise it shows a localized error.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sysatra.core.model.AlbumDescriptionCandidateDto
import com.sysatra.core.model.AlbumDescriptionGenerationSnapshotDto

internal suspend fun saveAndUpdate(
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onSave: suspend (String, AlbumDescriptionGenerationSnapshotDto?) -> Unit,
    candidate: AlbumDescriptionCandidateDto,
    snapshot: AlbumDescriptionGenerationSnapshotDto,
    onDismiss: () -> Unit,
    onUpdateBatch: suspend (AlbumDescriptionBatch) -> Boolean,
    savedBatch: AlbumDescriptionBatch,
    batches: MutableState<List<AlbumDescriptionBatch>>,
    context: Context,
) {
    isWorking.value = true
    errorMessage.value = null
    runCatching {
        onSave(candidate.text, snapshot)
    }.onSuccess {
        // The Boolean result and any exception are discarded, so a failed batch update still lets
        // the list change and dismiss run.
        runCatching { onUpdateBatch(savedBatch) }
        // Every entry sharing savedBatch's generationId is replaced; with no match the list stays
        // the same.
        batches.value = batches.value.map { batch ->
            if (batch.generationId == savedBatch.generationId) savedBatch else batch
        }
        onDismiss()
    }.onFailure {
        errorMessage.value = context.getString(AlbumDescriptionCopy.saveFailedRes())
    }
    isWorking.value = false
}
