/*
 * Keeps a list of original-photo requests as one JSON string in a Preferences DataStore and
 * exposes it both as a live flow and as suspend snapshot reads. Each writer reads the whole list,
 * changes it and writes it back while holding a shared mutex, so two writes in this instance
 * cannot overwrite each other's changes. Reads go through loadRows, writes go through persistRows,
 * and both share one decode and encode path.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

@Singleton
class OriginalRequestStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Stored rows that carry fields the DTO lacks still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val rowsKey = stringPreferencesKey("requests_v1")
    /**
     * Guards only the read-modify-write sequences in the mutating methods; the plain reads do not
     * take it.
     */
    private val rowsMutex = Mutex()

    /**
     * Each DataStore emission is decoded again; a missing or unparseable value yields an empty
     * list.
     */
    val requestsFlow: Flow<List<OriginalRequestDto>> =
        context.originalRequestDataStore.data.map { prefs ->
            decodeRows(prefs[rowsKey])
        }

    suspend fun allRequests(): List<OriginalRequestDto> = loadRows()

    suspend fun upsert(request: OriginalRequestDto) {
        rowsMutex.withLock {
        val rows = loadRows().toMutableList()
        val idx = rows.indexOfFirst { it.requestId == request.requestId }
        // An existing row with the same requestId is merged with the incoming one; otherwise the
        // incoming row is appended unchanged.
        val merged = if (idx >= 0) mergeIncoming(rows[idx], request) else request
        if (idx >= 0) rows[idx] = merged else rows += merged
        persistRows(rows)
        }
    }

    /** Keeps stored fingerprints when the incoming row has none and unions the photo id lists of both rows. */
    private fun mergeIncoming(existing: OriginalRequestDto, incoming: OriginalRequestDto): OriginalRequestDto {
        val fps = incoming.contentFingerprintIds?.takeIf { it.isNotEmpty() }
            ?: existing.contentFingerprintIds
        // The union keeps incoming ids first: incoming [a,b] with existing [b,c] gives [a,b,c]; if
        // both are empty or null, the incoming value is kept as is.
        val avail = (incoming.availablePhotoIds.orEmpty() + existing.availablePhotoIds.orEmpty())
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?: incoming.availablePhotoIds
        val unful = (incoming.unfulfillablePhotoIds.orEmpty() + existing.unfulfillablePhotoIds.orEmpty())
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?: incoming.unfulfillablePhotoIds
        // A copy is made only for fields whose merged value differs from the incoming one.
        return incoming
            .let { if (fps !== incoming.contentFingerprintIds) it.copy(contentFingerprintIds = fps) else it }
            .let { if (avail != incoming.availablePhotoIds) it.copy(availablePhotoIds = avail) else it }
            .let { if (unful != incoming.unfulfillablePhotoIds) it.copy(unfulfillablePhotoIds = unful) else it }
    }

    /** Marks the album's pending requests as cancelled in local storage. */
    suspend fun cancelPendingForAlbum(albumId: String) {
        rowsMutex.withLock {
        val rows = loadRows()
        val next = rows.map { row ->
            if (row.albumId == albumId && row.status == "pending") {
                row.copy(status = "cancelled")
            } else row
        }
        // If no row changed, the write is skipped; returning inside withLock still releases the
        // mutex.
        if (next == rows) return
        persistRows(next)
        }
    }

    suspend fun markStatus(requestId: String, status: String) {
        rowsMutex.withLock {
        val rows = loadRows().toMutableList()
        val idx = rows.indexOfFirst { it.requestId == requestId }
        // An unknown requestId is a no-op and nothing is written.
        if (idx < 0) return
        rows[idx] = rows[idx].copy(status = status)
        persistRows(rows)
        }
    }

    suspend fun replaceAll(requests: List<OriginalRequestDto>) {
        // Overwrites the stored list completely; an empty list removes the key.
        rowsMutex.withLock { persistRows(requests) }
    }

    /** All pending requests, newest first. */
    suspend fun pendingForPhotographer(): List<OriginalRequestDto> =
        loadRows()
            .filter { it.statusEnum() == OriginalRequestStatus.PENDING }
            .sortedByDescending { it.createdAt }

    /**
     * Pending incoming requests for the album. With a current user id, rows addressed to another
     * photographer are left out; rows without [photographerUserId] are kept unless that user sent them.
     */
    suspend fun pendingForPhotographer(
        albumId: String,
        currentUserId: String?,
    ): List<OriginalRequestDto> {
        // A null or blank id turns off the per-user filter.
        val uid = currentUserId?.trim().orEmpty()
        return pendingForPhotographer()
            .filter { it.albumId == albumId && !it.isOutgoing }
            .filter { row ->
                if (uid.isEmpty()) true
                else {
                    val pmt = row.photographerUserId?.trim()?.takeIf { it.isNotBlank() }
                    when {
                        // Example with uid "u1": a photographer of " u2 " is dropped, and a row
                        // with no photographer but requester "u1" is dropped too.
                        pmt != null -> pmt == uid
                        else -> row.requesterUserId?.trim() != uid
                    }
                }
            }
    }

    private suspend fun loadRows(): List<OriginalRequestDto> {
        // Takes the current snapshot only, without waiting for later changes.
        val prefs = context.originalRequestDataStore.data.first()
        return decodeRows(prefs[rowsKey])
    }

    private fun decodeRows(raw: String?): List<OriginalRequestDto> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON is swallowed and read as an empty list.
        return runCatching {
            json.decodeFromString<List<OriginalRequestDto>>(raw)
        }.getOrDefault(emptyList())
    }

    private suspend fun persistRows(rows: List<OriginalRequestDto>) {
        // Storing nothing removes the key, so later reads hit the blank branch of decodeRows.
        context.originalRequestDataStore.edit { prefs ->
            if (rows.isEmpty()) prefs.remove(rowsKey)
            else prefs[rowsKey] = json.encodeToString(rows)
        }
    }
}

/**
 * The delegate ties one DataStore instance to this file name for the process.
 */
private val Context.originalRequestDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_requests"
)
