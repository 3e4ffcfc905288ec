/*
 * Turns local ids into content fingerprints stored on local asset rows. prepare parses the ids
 * into media ids and loads their rows. Rows that already have a fingerprint go straight into the
 * result. The others get digests through computeDigests, and a fingerprint is written for each.
 * The rows are then read again, so the returned map shows what the database holds. Outcome groups
 * the ids by what happened to each.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.common.ContentFingerprintId
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.getFingerprintIndexByMediaIdsSafe
import com.sysatra.feature.common.ContentDigestResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Computes and persists local content fingerprints for the requested local ids.
 *
 * An already-written local fingerprint is kept.
 * Fallback: content without a digest gets a fingerprint computed from the local id alone.
 * Deferred: nothing is written for the record.
 */
@Singleton
class ContentIdentityPreparer @Inject constructor(
    private val database: SysaTraDatabase,
    private val digestProvider: ContentDigestProvider
) {
    /**
     * Keys are media ids as strings. An id can be in both fallbackLocalIds and writtenLocalIds,
     * because fallback still writes. Deferred ids are never written here.
     */
    data class Outcome(
        val fingerprintByLocalId: Map<String, String> = emptyMap(),
        val writtenLocalIds: Set<String> = emptySet(),
        val fallbackLocalIds: Set<String> = emptySet(),
        val deferredLocalIds: Set<String> = emptySet()
    )

    suspend fun prepare(localIds: List<String>): Outcome {
        /**
         * Ids that do not parse as Long after trimming are dropped silently. For example, [" 12",
         * "12", "x"] becomes [12] and comes back keyed as "12". distinct keeps one digest per
         * media id.
         */
        val mediaIds = localIds.mapNotNull { it.trim().toLongOrNull() }
            .distinct()
            .sorted()
        if (mediaIds.isEmpty()) return Outcome()

        val records = database.localAssetDao().getByMediaIdsSafe(mediaIds).associateBy { it.mediaId }
        val existing = linkedMapOf<String, String>()
        val missing = ArrayList<LocalAssetEntity>()
        /**
         * A media id with no row is skipped and appears in no field of the Outcome.
         */
        mediaIds.forEach { mediaId ->
            val entity = records[mediaId] ?: return@forEach
            // A blank fingerprint counts as missing, so the row is prepared again.
            val fingerprint = entity.serverFingerprintId?.takeIf { it.isNotBlank() }
            if (fingerprint != null) {
                existing[mediaId.toString()] = fingerprint
            } else {
                missing += entity
            }
        }
        /**
         * Only the map is filled here; all three sets stay empty.
         */
        if (missing.isEmpty()) return Outcome(existing)

        val digestResults = computeDigests(missing)
        /**
         * Every write in this call shares one timestamp.
         */
        val preparedAt = System.currentTimeMillis()
        val written = linkedSetOf<String>()
        val fallback = linkedSetOf<String>()
        val deferred = linkedSetOf<String>()

        missing.forEach { record ->
            val localId = record.mediaId.toString()
            // An Unavailable result falls through with a null digest, so the record is still
            // written.
            val digest = when (val result = digestResults[record.mediaId]) {
                is ContentDigestResult.Success -> result.digest
                is ContentDigestResult.Unavailable -> {
                    fallback += localId
                    Log.i(TAG, "content_identity_fallback local=$localId reason=${result.reason}")
                    null
                }

                is ContentDigestResult.Deferred -> {
                    deferred += localId
                    Log.i(TAG, "content_identity_deferred local=$localId reason=${result.reason}")
                    return@forEach
                }

                /**
                 * A missing result is handled like Deferred but not logged.
                 */
                else -> {
                    deferred += localId
                    return@forEach
                }
            }
            val fingerprint = ContentFingerprintId.compute(digest, localId)
            val changed = database.localAssetDao().markFingerprintIfAbsent(
                record.mediaId,
                fingerprint,
                preparedAt
            )
            // The id counts as written only when the update reports a changed row.
            if (changed > 0) written += localId
        }

        /**
         * The rows are read back instead of using the computed values, so the map holds whatever
         * the rows contain. A deferred id appears in the map only if its row already has a
         * fingerprint by then.
         */
        val finalRecords = database.localAssetDao()
            .getFingerprintIndexByMediaIdsSafe(missing.map { it.mediaId })
        finalRecords.forEach { record ->
            val fingerprint = record.serverFingerprintId?.takeIf { it.isNotBlank() } ?: return@forEach
            existing[record.mediaId.toString()] = fingerprint
        }

        Log.i(
            TAG,
            "content_identity_prepared requested=${missing.size} written=${written.size} " +
                "fallback=${fallback.size} deferred=${deferred.size}"
        )
        return Outcome(
            fingerprintByLocalId = existing,
            writtenLocalIds = written,
            fallbackLocalIds = fallback,
            deferredLocalIds = deferred
        )
    }

    /**
     * One coroutine is started per record, but the semaphore lets at most MAX_CONCURRENT_DIGESTS
     * digests run at once. If any digest throws, coroutineScope cancels the rest and prepare
     * fails. Media ids are distinct, so toMap loses no entries.
     */
    private suspend fun computeDigests(records: List<LocalAssetEntity>): Map<Long, ContentDigestResult> =
        coroutineScope {
            val limiter = Semaphore(MAX_CONCURRENT_DIGESTS)
            records.map { record ->
                async {
                    limiter.withPermit { record.mediaId to digestProvider.digest(record) }
                }
            }.awaitAll().toMap()
        }

    private companion object {
        /** Upper bound on digests computed at the same time. */
        const val MAX_CONCURRENT_DIGESTS = 4
        const val TAG = "ContentIdentity"
    }
}
