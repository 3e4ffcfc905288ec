/*
 * Tracks download progress in memory, exposed as two observable state flows: one optional active
 * download with its photo position, and a map of save counters keyed by request id. Callers begin
 * an entry, report each finished photo, then end it, and ending removes the entry. Map changes go
 * through atomic update, so concurrent reports don't lose counts.
 */
package com.sysatra.feature.shared

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class OriginalDownloadProgressStore @Inject constructor() {
    data class ActiveDownload(
        val fingerprintId: String,
        val photoIndex: Int,
        val photoTotal: Int,
    )

    data class RequestSaveProgress(
        val completed: Int,
        val total: Int,
    ) {
        /**
         * Example: 3 completed of 4 gives 0.75, and the result is kept within 0 to 1.
         */
        val fraction: Float
            get() =
                if (total > 0) {
                    (completed.toFloat() / total).coerceIn(0f, 1f)
                } else {
                    0f
                }
    }

    private val _active = MutableStateFlow<ActiveDownload?>(null)
    val active: StateFlow<ActiveDownload?> = _active.asStateFlow()

    private val _requestSaves = MutableStateFlow<Map<String, RequestSaveProgress>>(emptyMap())
    val requestSaves: StateFlow<Map<String, RequestSaveProgress>> = _requestSaves.asStateFlow()

    fun begin(fingerprintId: String, photoIndex: Int, photoTotal: Int) {
        _active.value = ActiveDownload(
            fingerprintId = fingerprintId,
            photoIndex = photoIndex,
            photoTotal = photoTotal,
        )
    }

    fun end() {
        _active.value = null
    }

    fun beginRequestSave(requestId: String, total: Int) {
        if (requestId.isBlank()) return
        // A total of zero becomes 1, and beginning the same id again resets completed to 0.
        _requestSaves.update { it + (requestId to RequestSaveProgress(completed = 0, total = total.coerceAtLeast(1))) }
    }

    fun markRequestPhotoDone(requestId: String) {
        _requestSaves.update { current ->
            val progress = current[requestId] ?: return@update current
            // Extra reports stop counting at total, so the count never goes past it.
            current + (requestId to progress.copy(completed = (progress.completed + 1).coerceAtMost(progress.total)))
        }
    }

    fun endRequestSave(requestId: String) {
        _requestSaves.update { it - requestId }
    }

    fun endRequestSaves(requestIds: Collection<String>) {
        if (requestIds.isEmpty()) return
        val ids = requestIds.toSet()
        _requestSaves.update { current -> current.filterKeys { it !in ids } }
    }
}
