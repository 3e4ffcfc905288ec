/*
 * Keeps an in-memory, observable map from request id to upload progress for queued originals, held
 * in one MutableStateFlow. Callers use begin to create or reset an entry, then move it with
 * markUploaded, markFailed, markFinished and clearError, and collectors of byRequestId see each
 * new map. Each change replaces the whole map through update, so concurrent calls don't lose each
 * other's writes, and every mutator ignores blank request ids.
 */
package com.sysatra.feature.shared

import androidx.annotation.StringRes
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** In-process view of queued original uploads. */
@Singleton
class OriginalUploadProgressStore @Inject constructor() {
    private val _byRequestId = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val byRequestId: StateFlow<Map<String, Progress>> = _byRequestId.asStateFlow()

    fun progress(requestId: String): Progress? = _byRequestId.value[requestId]

    fun begin(requestId: String, total: Int) {
        if (requestId.isBlank()) return
        // A total of 0 or less becomes 1, so total is never zero; calling begin again resets
        // uploaded to 0.
        val safeTotal = total.coerceAtLeast(MIN_TOTAL)
        _byRequestId.update { map ->
            map + (
                requestId to Progress(
                    uploaded = 0,
                    total = safeTotal,
                )
                )
        }
    }

    fun markUploaded(requestId: String) {
        if (requestId.isBlank()) return
        // Ignored until begin has created the entry; uploaded stops at total, so with total 3 it
        // stays at 3 after a fourth call.
        _byRequestId.update { map ->
            val prev = map[requestId] ?: return@update map
            map + (
                requestId to prev.copy(
                    uploaded = (prev.uploaded + 1).coerceAtMost(prev.total),
                    errorRes = null,
                )
                )
        }
    }

    fun markFailed(
        requestId: String,
        @StringRes messageRes: Int,
    ) {
        if (requestId.isBlank()) return
        _byRequestId.update { map ->
            val prev = map[requestId] ?: Progress(uploaded = 0, total = MIN_TOTAL)
            map + (requestId to prev.copy(errorRes = messageRes))
        }
    }

    fun markFinished(requestId: String) {
        if (requestId.isBlank()) return
        _byRequestId.update { map ->
            val prev = map[requestId] ?: return@update map
            map + (requestId to prev.copy(errorRes = null, finished = true))
        }
    }

    fun clearError(requestId: String) {
        if (requestId.isBlank()) return
        _byRequestId.update { map ->
            val prev = map[requestId] ?: return@update map
            map + (requestId to prev.copy(errorRes = null))
        }
    }

    data class Progress(
        val uploaded: Int,
        val total: Int,
        @StringRes val errorRes: Int? = null,
        val finished: Boolean = false,
    )

    companion object {
        private const val MIN_TOTAL = 1
    }
}
