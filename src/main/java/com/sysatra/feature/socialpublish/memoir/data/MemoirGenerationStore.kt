/*
 * Persists memoir generation records through the database's DAO, storing selected years and
 * ordered photo references as JSON strings and decoding them back leniently. Each update reads the
 * current row, copies it with changed fields and passes it to dao.insert, so these updates take
 * effect only if insert replaces a row with the same id. Draft tokens resolve to records through
 * recordForDraftToken, which updateFromRegeneration uses to find its target.
 */
package com.sysatra.feature.socialpublish.memoir.data

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.MemoirGenerationDao
import com.sysatra.core.database.MemoirGenerationEntity
import com.sysatra.feature.socialpublish.memoir.domain.MemoirLocalDraftLink
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRecordAssembler
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Local store for memoir generation records. */
@Singleton
class MemoirGenerationStore @Inject constructor(
    database: SysaTraDatabase,
) {
    private val dao = database.memoirGenerationDao()
    /**
     * Used for every JSON column written and read here, so encoding and decoding share one
     * configuration.
     */
    private val json = Json { encodeDefaults = true }

    suspend fun allNewestFirst(): List<MemoirGenerationEntity> = dao.getAllNewestFirst()

    suspend fun get(id: String): MemoirGenerationEntity? = dao.get(id)

    suspend fun count(): Int = dao.count()

    /**
     * One title per record in newest-first order; duplicate titles are kept.
     */
    suspend fun previousTitles(): List<String> = allNewestFirst().map { it.title }

    suspend fun save(snapshot: MemoirRecordAssembler.Snapshot): MemoirGenerationEntity {
        // Reuse an existing record for the same job and variant instead of duplicating it.
        val existing = dao.getAllNewestFirst().find {
            // Scans every row in memory; on a match the stored record is returned unchanged and
            // the snapshot's other fields are discarded.
            it.sourceJobId == snapshot.sourceJobId && it.variantId == snapshot.variantId
        }
        if (existing != null) return existing
        val entity = MemoirGenerationEntity(
            id = UUID.randomUUID().toString(),
            createdAtMillis = System.currentTimeMillis(),
            sourceJobId = snapshot.sourceJobId,
            variantId = snapshot.variantId,
            title = snapshot.title,
            coverRef = snapshot.coverRef,
            style = snapshot.style,
            lengthPreset = snapshot.lengthPreset,
            photoCap = snapshot.photoCap,
            billingMode = snapshot.billingMode,
            creditsCharged = snapshot.creditsCharged,
            selectedYearsJson = json.encodeToString(
                ListSerializer(Int.serializer()),
                snapshot.selectedYears,
            ),
            orderedPhotoRefsJson = json.encodeToString(
                ListSerializer(String.serializer()),
                snapshot.orderedPhotoRefs,
            ),
            blocksJson = snapshot.blocksJson,
        )
        dao.insert(entity)
        return entity
    }

    suspend fun remove(id: String) {
        dao.deleteById(id)
    }

    suspend fun updateEditingPreferences(
        recordId: String,
        photoCap: Int? = null,
        lengthPreset: String? = null,
    ): Boolean {
        // Null arguments keep the stored values, but an empty string is stored as given; false
        // means no row has this id.
        val current = dao.get(recordId) ?: return false
        dao.insert(
            current.copy(
                photoCap = photoCap ?: current.photoCap,
                lengthPreset = lengthPreset ?: current.lengthPreset,
            ),
        )
        return true
    }

    suspend fun updateFromRegeneration(
        draftToken: String,
        orderedRefs: List<String>,
        blocksJson: String,
        lengthPreset: String?,
    ): Boolean {
        val current = recordForDraftToken(draftToken) ?: return false
        // An empty list keeps the stored order and cover. For ["a","b"] the cover becomes "a"; for
        // ["","b"] the refs are replaced but the cover is kept. blocksJson is always overwritten.
        val refsJson = if (orderedRefs.isNotEmpty()) {
            json.encodeToString(ListSerializer(String.serializer()), orderedRefs)
        } else {
            current.orderedPhotoRefsJson
        }
        dao.insert(
            current.copy(
                orderedPhotoRefsJson = refsJson,
                blocksJson = blocksJson,
                coverRef = orderedRefs.firstOrNull()?.takeIf { it.isNotEmpty() } ?: current.coverRef,
                lengthPreset = lengthPreset?.takeIf { it.isNotEmpty() } ?: current.lengthPreset,
            ),
        )
        return true
    }

    suspend fun clearPublishedDraftToken(recordId: String) {
        // A missing record is ignored without any signal to the caller.
        val current = dao.get(recordId) ?: return
        dao.insert(current.copy(publishedDraftToken = null))
    }

    suspend fun recordForDraftToken(token: String): MemoirGenerationEntity? {
        val trimmed = token.trim()
        // A blank token matches nothing, even records whose published token is empty.
        if (trimmed.isEmpty()) return null
        // Local draft links carry the record id; otherwise match on the published token.
        val id = MemoirLocalDraftLink.recordId(trimmed)
        if (id != null) {
            // If the link yields an id with no row, lookup falls through to the published-token
            // match, which returns the newest matching record.
            dao.get(id)?.let { return it }
        }
        return dao.getAllNewestFirst().find { it.publishedDraftToken == trimmed }
    }

    /**
     * Malformed JSON yields an empty list rather than throwing, so callers cannot tell corrupt
     * data from an empty selection.
     */
    fun decodeYears(entity: MemoirGenerationEntity): List<Int> =
        runCatching { json.decodeFromString(ListSerializer(Int.serializer()), entity.selectedYearsJson) }
            .getOrDefault(emptyList())

    fun decodeRefs(entity: MemoirGenerationEntity): List<String> =
        runCatching { json.decodeFromString(ListSerializer(String.serializer()), entity.orderedPhotoRefsJson) }
            .getOrDefault(emptyList())
}
