/*
 * Stores caption-publishing sessions and their generated caption batches in the app database,
 * through the session and batch DAOs plus the published-record DAO. Almost every write reads the
 * session by id, returns early if it is missing, and upserts a copy with a few fields changed.
 * Because of that, ensureSession has to create the row before batch, credit, grouping, delivery or
 * draft calls have any effect. Lists and sets are kept as JSON strings by one lenient Json
 * instance. Batch packs are stored as PersistedCaptionV2Pack JSON and rebuilt into domain entries
 * by restoreV2Batches.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.CaptionGenerationBatchDao
import com.sysatra.core.database.CaptionGenerationBatchEntity
import com.sysatra.core.database.CaptionPublishSessionDao
import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.ArticlePhotoGrouping
import com.sysatra.feature.socialpublish.domain.CaptionV2BatchEntry
import com.sysatra.feature.socialpublish.domain.CaptionV2GenerationPack
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedGroupsPersistence

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.max

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds no cached session data, only the Json setup, so every read goes to the database and sees
 * the latest upserted row.
 */
@Singleton
class CaptionGenerationHistoryStore @Inject constructor(
    private val database: SysaTraDatabase,
) {
    /**
     * A getter rather than a stored value, so each use asks the database for the DAO again instead
     * of keeping one reference.
     */
    private val sessionDao: CaptionPublishSessionDao get() = database.captionPublishSessionDao()
    private val batchDao: CaptionGenerationBatchDao get() = database.captionGenerationBatchDao()

    /**
     * With ignoreUnknownKeys, stored JSON that carries fields these classes lack still decodes
     * instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun ensureSession(
        sessionId: String,
        orderedRefs: List<String>,
        personaId: String?,
        previewChannel: DraftPreviewChannel? = null,
    ) {
        val row = sessionDao.getById(sessionId)
        // The row is written only when none exists, so repeated calls keep the first createdAt,
        // refs, persona and channel.
        if (row == null) {
            sessionDao.upsert(
                CaptionPublishSessionEntity(
                    id = sessionId,
                    createdAtMillis = System.currentTimeMillis(),
                    orderedRefsRaw = json.encodeToString(orderedRefs),
                    personaIdRaw = personaId,
                    previewChannelRaw = previewChannel?.rawValue,
                ),
            )
        }
    }

    suspend fun appendBatch(
        sessionId: String,
        batchIndex: Int,
        pack: CaptionV2GenerationPack,
    ) {
        // Without a session nothing is written, so no batch row or credit is recorded for an
        // unknown session.
        val session = sessionDao.getById(sessionId) ?: return
        val persisted = PersistedCaptionV2Pack(pack)
        // The batch row is written first, then the session counters are updated from the session
        // read above.
        batchDao.upsert(
            CaptionGenerationBatchEntity(
                generationId = pack.generationId,
                sessionId = sessionId,
                createdAtMillis = System.currentTimeMillis(),
                batchIndex = batchIndex,
                generatedAtPlatformRaw = pack.generatedAtPlatform.wireValue,
                packJson = json.encodeToString(persisted),
            ),
        )
        // 开启文案增强的批次计 4 点，否则计 1 点
        val creditDelta = if (pack.optionsSnapshot.captionEnhancement) {
            4
        } else {
            1
        }
        // The max keeps the batch count from going down when indices arrive out of order or
        // repeat: with a stored count of 3, batchIndex 1 keeps 3 and batchIndex 4 gives 5.
        // creditsPaid grows on every call, whatever the index.
        sessionDao.upsert(
            session.copy(
                generationBatchCount = max(session.generationBatchCount, batchIndex + 1),
                creditsPaid = session.creditsPaid + creditDelta,
            ),
        )
    }

    suspend fun addCreditsPaid(sessionId: String, delta: Int) {
        // Zero or negative deltas are ignored, so this method can only raise creditsPaid.
        if (delta <= 0) return
        val session = sessionDao.getById(sessionId) ?: return
        sessionDao.upsert(
            session.copy(creditsPaid = session.creditsPaid + delta),
        )
    }

    /**
     * Raises creditsPaid to at least credits and never lowers it: with 5 stored, credits 3 leaves
     * 5 and credits 8 gives 8. Values of zero or below are ignored.
     */
    suspend fun persistCreditsPaidAtLeast(sessionId: String, credits: Int) {
        if (credits <= 0) return
        val session = sessionDao.getById(sessionId) ?: return
        sessionDao.upsert(
            session.copy(creditsPaid = max(session.creditsPaid, credits)),
        )
    }

    suspend fun persistAdvancedGrouping(
        sessionId: String,
        grouping: ArticlePhotoGrouping?,
        previewChannel: DraftPreviewChannel? = null,
    ) {
        val session = sessionDao.getById(sessionId) ?: return
        // The two fields behave differently: a null channel keeps the stored one, but a null
        // grouping clears advancedGroupingJson.
        sessionDao.upsert(
            session.copy(
                previewChannelRaw = previewChannel?.rawValue ?: session.previewChannelRaw,
                advancedGroupingJson = grouping?.let { json.encodeToString(it) },
            ),
        )
    }

    suspend fun markDelivered(
        sessionId: String,
        platform: SocialPlatform,
        finalCaption: String,
        orderedRefs: List<String>,
        deliverBatchId: String,
        personaId: String?,
        previewChannel: DraftPreviewChannel? = null,
    ) {
        val session = sessionDao.getById(sessionId) ?: return
        // Each call stamps deliveredAtMillis with the current time. When no channel is passed, the
        // channel is derived from the platform. Setting deliverBatchIdRaw is what makes
        // saveDraftCaption refuse later draft saves.
        sessionDao.upsert(
            session.copy(
                deliveredAtMillis = System.currentTimeMillis(),
                platformRaw = platform.wireValue,
                previewChannelRaw = (previewChannel ?: DraftPreviewChannel.from(platform)).rawValue,
                finalCaptionText = finalCaption,
                orderedRefsRaw = json.encodeToString(orderedRefs),
                personaIdRaw = personaId,
                deliverBatchIdRaw = deliverBatchId,
            ),
        )
    }

    /**
     * 静默保存草稿，**不**绑定 deliverBatchId。
     * 会话不存在或已交付时返回 false，否则覆盖字段并返回 true。
     */
    suspend fun saveDraftCaption(
        sessionId: String,
        platform: SocialPlatform,
        previewChannel: DraftPreviewChannel?,
        finalCaption: String,
        orderedRefs: List<String>,
        personaId: String?,
    ): Boolean {
        val session = sessionDao.getById(sessionId) ?: return false
        // 已落账到发布记录时，草稿态不应回退
        if (session.deliverBatchIdRaw != null) return false
        // The trimmed text only decides the timestamp; the untrimmed caption is what gets stored.
        val normalizedFinal = finalCaption.trim()
        // An existing deliveredAtMillis is kept. Otherwise it is set only for non-blank text, so a
        // caption of spaces leaves it null, while a draft with text gets a timestamp without a
        // deliverBatchId.
        sessionDao.upsert(
            session.copy(
                deliveredAtMillis = session.deliveredAtMillis
                    ?: if (normalizedFinal.isNotEmpty()) System.currentTimeMillis() else null,
                platformRaw = platform.wireValue,
                previewChannelRaw = (previewChannel ?: DraftPreviewChannel.from(platform)).rawValue,
                finalCaptionText = finalCaption,
                orderedRefsRaw = json.encodeToString(orderedRefs),
                personaIdRaw = personaId,
            ),
        )
        return true
    }

    suspend fun updateOrderedRefs(sessionId: String, orderedRefs: List<String>) {
        // Replaces only the refs, unlike markDelivered and saveDraftCaption, which also rewrite
        // the caption and platform fields.
        val session = sessionDao.getById(sessionId) ?: return
        sessionDao.upsert(
            session.copy(orderedRefsRaw = json.encodeToString(orderedRefs)),
        )
    }

    suspend fun loadDraftSessionExtras(sessionId: String): DraftSessionExtras? {
        // Returns null for an unknown session. Pinned refs that are malformed or blank come back
        // as an empty set, not an error.
        val s = sessionDao.getById(sessionId) ?: return null
        return DraftSessionExtras(
            useWeatherInCopy = s.useWeatherInCopy,
            weatherSnapshotIdRaw = s.weatherSnapshotIdRaw,
            useMultiPlace = s.useMultiPlace,
            placeLabel = s.placeLabel,
            userPlaceIdRaw = s.userPlaceIdRaw,
            collapsedGroups = DraftCollapsedGroupsPersistence.decode(s.collapsedGroupsJson),
            draftPoolPinnedRefs = decodeStringSet(s.draftPoolPinnedRefsRaw),
            previewChannel = DraftPreviewChannel.fromRaw(s.previewChannelRaw),
        )
    }

    /** 持久化草稿会话状态；参数为 null 时保留原值。 */
    suspend fun updateDraftSessionState(
        sessionId: String,
        orderedRefs: List<String>? = null,
        previewChannel: DraftPreviewChannel? = null,
        useWeatherInCopy: Boolean? = null,
        weatherSnapshotIdRaw: String? = null,
        useMultiPlace: Boolean? = null,
        placeLabel: String? = null,
        userPlaceIdRaw: String? = null,
        collapsedGroupsJson: String? = null,
        draftPoolPinnedRefsRaw: String? = null,
    ) {
        // Since null means keep the stored value, this method cannot clear a field: passing
        // placeLabel = null leaves the old label in place.
        val s = sessionDao.getById(sessionId) ?: return
        sessionDao.upsert(
            s.copy(
                orderedRefsRaw = orderedRefs?.let { json.encodeToString(it) } ?: s.orderedRefsRaw,
                previewChannelRaw = previewChannel?.rawValue ?: s.previewChannelRaw,
                useWeatherInCopy = useWeatherInCopy ?: s.useWeatherInCopy,
                weatherSnapshotIdRaw = weatherSnapshotIdRaw ?: s.weatherSnapshotIdRaw,
                useMultiPlace = useMultiPlace ?: s.useMultiPlace,
                placeLabel = placeLabel ?: s.placeLabel,
                userPlaceIdRaw = userPlaceIdRaw ?: s.userPlaceIdRaw,
                collapsedGroupsJson = collapsedGroupsJson ?: s.collapsedGroupsJson,
                draftPoolPinnedRefsRaw = draftPoolPinnedRefsRaw ?: s.draftPoolPinnedRefsRaw,
            ),
        )
    }

    /**
     * An empty set is stored as null rather than an empty JSON list, and decodeStringSet turns
     * null back into an empty set. The list order follows the set's iteration order.
     */
    fun encodeStringSet(values: Set<String>): String? =
        if (values.isEmpty()) {
            null
        } else {
            json.encodeToString(values.toList())
        }

    fun decodeStringSet(raw: String?): Set<String> =
        if (raw.isNullOrBlank()) {
            emptySet()
        } else {
            // Malformed JSON gives an empty set, and duplicate entries in the stored list collapse
            // into one.
            runCatching { json.decodeFromString<List<String>>(raw).toSet() }.getOrDefault(emptySet())
        }

    suspend fun deleteSession(sessionId: String): Boolean {
        // An unknown id returns false before anything is deleted.
        sessionDao.getById(sessionId) ?: return false
        // Child rows are removed first: the batches, then the published records keyed by this
        // session as draft id, and the session row last.
        batchDao.deleteBySessionId(sessionId)
        database.publishedRecordDao().deleteByDraftId(sessionId)
        sessionDao.deleteById(sessionId)
        return true
    }

    suspend fun fetchUndeliveredSessions(): List<CaptionPublishSessionEntity> =
        sessionDao.getUndeliveredSessions()

    /**
     * Draft ids that already have a published record, returned as a set so each id appears once.
     */
    suspend fun fetchCopyPublishedDraftIds(): Set<String> =
        database.publishedRecordDao().getDistinctDraftIds().toSet()

    suspend fun fetchDeliveredSessions(): List<CaptionPublishSessionEntity> =
        sessionDao.getDeliveredSessions()

    /**
     * Returns the raw entity, or null when the id has no row.
     */
    suspend fun fetchSession(id: String): CaptionPublishSessionEntity? = sessionDao.getById(id)

    suspend fun loadBatches(sessionId: String): List<CaptionGenerationBatchEntity> =
        batchDao.getBySessionId(sessionId)

    /**
     * Returns null for JSON that does not decode, so restoreV2Batches skips that batch instead of
     * failing.
     */
    fun decodePack(entity: CaptionGenerationBatchEntity): PersistedCaptionV2Pack? =
        runCatching { json.decodeFromString<PersistedCaptionV2Pack>(entity.packJson) }.getOrNull()

    /**
     * Rebuilds entries from the stored fields only. The context carries just the generationId, its
     * lists are empty, and uploadedVLRefs is empty.
     */
    suspend fun restoreV2Batches(sessionId: String): List<CaptionV2BatchEntry> =
        loadBatches(sessionId).mapNotNull { entity ->
            val pack = decodePack(entity) ?: return@mapNotNull null
            // 无法识别的平台回退为小红书
            val platform = SocialPlatform.entries.firstOrNull { it.wireValue == pack.generatedAtPlatformRaw }
                ?: SocialPlatform.XIAOHONGSHU
            // Only the generationId comes from storage; the other arguments are fixed zeros and
            // empty values.
            val context = PhotoBatchCaptionContext(
                pack.generationId,
                0,
                0,
                emptyList(),
                emptyList(),
                "",
                emptyList(),
            )
            // The positional 0 after flaggedTerms is fixed and not read from the pack. The options
            // carry only the migrated body length and the enhancement flag, so other option fields
            // use their constructor defaults.
            CaptionV2BatchEntry(
                CaptionV2GenerationPack(
                    pack.generationId,
                    pack.titles,
                    pack.bodies,
                    pack.hashtags,
                    pack.flaggedTerms,
                    0,
                    batchContext = context,
                    uploadedVLRefs = emptySet(),
                    optionsSnapshot = SocialCaptionGenerationOptions(
                        targetBodyLength = SocialCaptionTargetBodyLength.migrated(pack.targetBodyLengthRaw, platform),
                        captionEnhancement = pack.captionEnhancement,
                    ),
                    effectiveArchetype = SocialCaptionArchetype.resolved(pack.effectiveArchetypeRaw),
                    generatedAtPlatform = platform,
                ),
            )
        }

    /**
     * A malformed string yields an empty list instead of an exception, so callers cannot tell bad
     * data from no refs.
     */
    fun parseOrderedRefs(raw: String): List<String> =
        runCatching { json.decodeFromString<List<String>>(raw) }.getOrDefault(emptyList())
}
