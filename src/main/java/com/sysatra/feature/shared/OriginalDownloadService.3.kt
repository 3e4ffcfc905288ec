package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

@Singleton
class OriginalDownloadService @Inject constructor(
    private val originalRequestStore: OriginalRequestStore,
    private val saveableSummary: Lazy<OriginalSaveableSummary>,
) {
    suspend fun hasPendingSaveableWork(userId: String, albumId: String? = null): Boolean {
        // A blank user never has work, and the store is not read.
        if (userId.isBlank()) return false
        return collectSaveWorkItems(userId, albumId).isNotEmpty()
    }

    /**
     * Saves the originals of all outgoing requests of [userId], across every album, on the IO
     * dispatcher.
     *
     * @param onProgress called with the number of finished items and the total.
     */
    suspend fun saveAllAvailableOriginals(
        userId: String,
        forceToPhotos: Boolean = true,
        onProgress: ((current: Int, total: Int) -> Unit)? = null,
    ): BulkSaveResult = withContext(Dispatchers.IO) {
        if (userId.isBlank()) {
            return@withContext BulkSaveResult(total = 0, succeeded = 0, skipped = 0, failed = 0)
        }

        val workItems = collectSaveWorkItems(userId)
        if (workItems.isEmpty()) {
            return@withContext BulkSaveResult(total = 0, succeeded = 0, skipped = 0, failed = 0)
        }

        val total = workItems.size
        // Reports zero first so the caller learns the total before any item finishes.
        onProgress?.invoke(0, total)

        var completed = 0
        // All items are awaited before counting; if one throws, the other saves are cancelled and
        // the exception propagates.
        val outcomes = coroutineScope {
            // At most three items are saved at the same time; the rest wait for a permit.
            val semaphore = Semaphore(3)
            workItems.map { item ->
                async {
                    semaphore.withPermit {
                        saveOneBulkItem(item, forceToPhotos).also {
                            completed++
                            onProgress?.invoke(completed, total)
                        }
                    }
                }
            }.awaitAll()
        }

        BulkSaveResult(
            total = total,
            succeeded = outcomes.count { it == BulkOutcome.Succeeded },
            skipped = outcomes.count { it == BulkOutcome.Skipped },
            failed = outcomes.count { it == BulkOutcome.Failed },
        )
    }

    private suspend fun collectSaveWorkItems(userId: String, albumId: String? = null): List<SaveWorkItem> {
        // The Dagger Lazy resolves the summary on first use, not when this service is built.
        val summary = saveableSummary.get()
        val seenFingerprintIds = LinkedHashSet<String>()
        val workItems = mutableListOf<SaveWorkItem>()

        originalRequestStore.allRequests().forEach { dto ->
            if (albumId != null && dto.albumId != albumId) return@forEach
            if (!dto.isOutgoing) return@forEach
            // Requests with a requester must belong to this user; requests without one are kept.
            dto.requesterUserId?.takeIf { it.isNotBlank() }?.let { requesterUserId ->
                if (requesterUserId != userId) return@forEach
            }
            summary.saveableFingerprintIds(dto, userId).forEach { fingerprintId ->
                if (seenFingerprintIds.add(fingerprintId)) {
                    workItems += SaveWorkItem(dto, fingerprintId)
                }
            }
        }

        return workItems
    }

}
