/*
 * Keeps scene mutation items in a local database table until the server accepts them. enqueue
 * serializes each item to JSON and inserts it as a PENDING row with zero attempts. drain reads a
 * bounded batch of rows, decodes them and sends every decodable item in one applySceneMutations
 * request. The outcome of that single request applies to the whole batch: on success all sent rows
 * become DONE, and on failure each gets one more attempt counted. Rows whose JSON no longer
 * decodes are marked DONE in whichever update is written.
 */
package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.SceneTopologyOpDao
import com.sysatra.core.database.SceneTopologyOpEntity
import com.sysatra.core.database.SceneTopologyOpState
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.ApplySceneMutationsRequest
import com.sysatra.core.model.SceneMutationItemDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

@Singleton
class SceneTopologyOutbox
    @Inject
    constructor(
        private val database: SysaTraDatabase,
        private val repository: SysaTraRepository,
        private val tokenStore: AuthTokenStore,
        private val networkMonitor: NetworkMonitor,
    ) {
        companion object {
            private const val TAG = "SceneTopologyOutbox"
        }

        // Decoding ignores fields the DTO lacks; with explicitNulls off, null properties are left
        // out when encoding and absent nullable fields read back as null.
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
        // Looked up from the database on each access rather than cached.
        private val dao: SceneTopologyOpDao get() = database.sceneTopologyOpDao()

    suspend fun enqueue(payloads: List<SceneMutationItemDto>) {
        if (payloads.isEmpty()) return
        // Every row from one call shares this creation time.
        val now = System.currentTimeMillis()
        val entities = payloads.mapNotNull { item ->
            val payloadJson = runCatching {
                json.encodeToString(SceneMutationItemDto.serializer(), item)
            }.getOrNull() ?: return@mapNotNull null
            SceneTopologyOpEntity(
                opId = UUID.randomUUID().toString(),
                payloadJson = payloadJson,
                createdAtMillis = now,
                attemptCount = 0,
                lastAttemptAtMillis = null,
                stateRaw = SceneTopologyOpState.PENDING.raw,
            )
        }
        if (entities.isEmpty()) return
        dao.insertAll(entities)
    }

    suspend fun drain(): Boolean {
        // Offline or signed-out calls return before reading rows, so no attempts are consumed.
        if (!networkMonitor.currentIsOnline()) return false
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) return false

        // The pending state, the attempt ceiling and the batch size of 20 are passed to the DAO
        // query that picks the rows.
        val pending = dao.pendingForDrain(
            SceneTopologyOpState.PENDING.raw,
            SceneTopologyOutboxPolicy.maxAttempts,
            SceneTopologyOutboxPolicy.drainBatchLimit,
        )
        if (pending.isEmpty()) return false

        val decoded = decodeBatch(pending)
        if (decoded.items.isEmpty()) {
            // A batch that is entirely corrupt sends no request, but its rows are still written as
            // DONE.
            if (decoded.corruptOps.isNotEmpty()) dao.updateAll(decoded.corruptOps)
            return false
        }
        val now = System.currentTimeMillis()
        // Returns true only when the server reports at least one applied item with
        // presentationUpdated; a successful call with none still returns false.
        return runCatching {
            val response = repository.applySceneMutations(
                ApplySceneMutationsRequest(decoded.items),
            )
            val done = decoded.pendingOps.map { it.copy(lastAttemptAtMillis = now, stateRaw = SceneTopologyOpState.DONE.raw) }
            dao.updateAll(done + decoded.corruptOps)
            val updatedCount = response.applied.count { it.presentationUpdated }
            Log.i(TAG, "drain ok ops=${decoded.items.size} applied=$updatedCount")
            updatedCount > 0
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            val updated = decoded.pendingOps.map { op ->
                val attempts = op.attemptCount + 1
                op.copy(
                    attemptCount = attempts,
                    lastAttemptAtMillis = now,
                    stateRaw = if (attempts >= SceneTopologyOutboxPolicy.maxAttempts) {
                        SceneTopologyOpState.FAILED.raw
                    } else {
                        SceneTopologyOpState.PENDING.raw
                    },
                )
            }
            dao.updateAll(updated + decoded.corruptOps)
            Log.w(TAG, "drain fail ops=${decoded.items.size}", error)
            false
        }
    }

    // Splits rows into sendable ones, kept in the same order as their decoded items, and corrupt
    // ones already copied to DONE.
    private fun decodeBatch(pending: List<SceneTopologyOpEntity>): DecodedBatch {
        val pendingOps = mutableListOf<SceneTopologyOpEntity>()
        val items = mutableListOf<SceneMutationItemDto>()
        val corruptOps = mutableListOf<SceneTopologyOpEntity>()
        pending.forEach { op ->
            val item = runCatching {
                json.decodeFromString(SceneMutationItemDto.serializer(), op.payloadJson)
            }.getOrNull()
            if (item == null) {
                // Payloads that no longer decode are marked done and left out of the request.
                corruptOps.add(op.copy(stateRaw = SceneTopologyOpState.DONE.raw))
            } else {
                pendingOps.add(op)
                items.add(item)
            }
        }
        return DecodedBatch(pendingOps, items, corruptOps)
    }

    private data class DecodedBatch(
        val pendingOps: List<SceneTopologyOpEntity>,
        val items: List<SceneMutationItemDto>,
        val corruptOps: List<SceneTopologyOpEntity>,
    )
    }
