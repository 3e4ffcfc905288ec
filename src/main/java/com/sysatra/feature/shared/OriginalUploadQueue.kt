/*
 * Persists a list of upload jobs, each a request id and photo fingerprint pair, as one JSON string
 * in a Preferences DataStore. Every read-modify-write runs under a single Mutex, so enqueue and
 * remove calls from concurrent coroutines can't overwrite each other. Jobs stay in insertion
 * order, each pair is stored at most once, and remove deletes every job matching the pair. The
 * helpers ending in Unlocked assume the caller already holds the mutex.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.originalUploadQueueDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_upload_queue",
)

@Singleton
class OriginalUploadQueue @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // ignoreUnknownKeys lets stored JSON with extra fields still decode into Job.
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private val jobsKey = stringPreferencesKey(STORAGE_KEY)

    // Mutex is not reentrant, so code inside withLock blocks must call the Unlocked helpers rather
    // than all(); jobs and pendingCount filter after the lock is released.
    suspend fun all(): List<Job> = mutex.withLock { loadUnlocked() }

    suspend fun jobs(requestId: String): List<Job> = all().filter { job ->
        job.requestId == requestId
    }

    suspend fun pendingCount(requestId: String): Int = jobs(requestId).size

    suspend fun enqueue(requestId: String, photoFingerprintIds: List<String>) {
        if (requestId.isBlank() || photoFingerprintIds.isEmpty()) return
        mutex.withLock {
            val current = loadUnlocked().toMutableList()
            // The dedup set starts from the stored jobs and grows as jobs are added, so a
            // fingerprint repeated in the input, or one already queued for this request, is
            // skipped.
            val existingKeys = current.map { job -> job.jobKey() }.toMutableSet()
            photoFingerprintIds.forEach { photoFingerprintId ->
                if (photoFingerprintId.isBlank()) return@forEach
                val job = Job(requestId = requestId, photoFingerprintId = photoFingerprintId)
                if (existingKeys.add(job.jobKey())) {
                    current += job
                }
            }
            persistUnlocked(current)
        }
    }

    suspend fun remove(requestId: String, photoFingerprintId: String) {
        mutex.withLock {
            val next = loadUnlocked().filterNot { job ->
                job.requestId == requestId && job.photoFingerprintId == photoFingerprintId
            }
            persistUnlocked(next)
        }
    }

    suspend fun clear() {
        mutex.withLock { persistUnlocked(emptyList()) }
    }

    // Unreadable stored data is treated as an empty queue.
    private suspend fun loadUnlocked(): List<Job> {
        val stored = context.originalUploadQueueDataStore.data.first()[jobsKey] ?: return emptyList()
        return runCatching { json.decodeFromString<List<Job>>(stored) }.getOrDefault(emptyList())
    }

    private suspend fun persistUnlocked(jobs: List<Job>) {
        context.originalUploadQueueDataStore.edit { preferences ->
            if (jobs.isEmpty()) preferences.remove(jobsKey) else preferences[jobsKey] = json.encodeToString(jobs)
        }
    }

    private fun jobKey(requestId: String, photoFingerprintId: String): String {
        return requestId + JOB_KEY_SEPARATOR + photoFingerprintId
    }

    private fun Job.jobKey(): String = jobKey(requestId, photoFingerprintId)

    @Serializable
    data class Job(
        val requestId: String,
        val photoFingerprintId: String,
    )

    private companion object {
        const val JOB_KEY_SEPARATOR = "|"
        const val STORAGE_KEY = "queue_v1"
    }
}
