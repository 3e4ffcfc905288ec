/*
 * Fills each image digest for a caption request with time, place and named-people context taken
 * from local asset records and face clusters. build first settles the name policy, then a batch
 * temporal mode from all valid capture times. It loads named faces for every matched media id and
 * walks refs and base digests in step, copying each digest with the new fields. While walking, it
 * records whether the "me" person appears in any image, and that flag plus the set of place labels
 * become the batch hints. The "me" identity is read from MePersonStore only when a family id is
 * supplied.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.getByIdsSafe
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.feature.socialpublish.domain.CaptionFreshnessResolver
import com.sysatra.feature.socialpublish.domain.CaptionFreshnessTier
import com.sysatra.feature.socialpublish.domain.CaptionNamePolicy
import com.sysatra.feature.socialpublish.domain.CaptionTemporalMode
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 将选中照片的真实媒体上下文补齐到 [ImageTextDigest]。
 *
 * - 时间 / 地点：来自 [LocalAssetEntity] 回填。
 * - 人名：[CaptionNamePolicy.USE_NAMES] 时带出每张图最多 [Spec.MAX_NAMED_PEOPLE_PER_IMAGE] 个「非本人」簇名
 */
@Singleton
class SocialCaptionRealContextBuilder @Inject constructor(
    private val database: SysaTraDatabase,
    private val mePersonStore: MePersonStore,
) {
    /**
     * forceOmitAllNames wins over any publish context that would otherwise disclose names.
     */
    data class Enrichment(
        val familyId: String?,
        val publishContext: PublishContextProfile,
        val forceOmitAllNames: Boolean = false,
    )

    data class BuiltContext(
        val digests: List<ImageTextDigest>,
        val hints: List<String>,
        val freshnessTier: CaptionFreshnessTier,
        val namePolicy: CaptionNamePolicy,
        val selfPresentInSelection: Boolean,
    )

    /**
     * Refs and base digests are paired by position, so digest i must describe ref i. A ref with no
     * record in recordsByRef keeps its base digest unchanged.
     */
    suspend fun build(
        orderedRefs: List<String>,
        baseDigests: List<ImageTextDigest>,
        recordsByRef: Map<String, LocalAssetEntity>,
        enrichment: Enrichment,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): BuiltContext {
        val namePolicy = resolveNamePolicy(enrichment.publishContext, enrichment.forceOmitAllNames)
        /**
         * Records follow orderedRefs order. If no ref matches, every record in the map is used
         * instead, so freshness and hints still get data.
         */
        val records = orderedRefs.mapNotNull { recordsByRef[it] }
            .ifEmpty { recordsByRef.values.toList() }
        /**
         * Capture times of zero or below count as unknown and are left out of the batch temporal
         * decision.
         */
        val freshness = CaptionFreshnessResolver.resolveBatchTemporalContext(
            records.map { it.dateTakenMillis }.filter { it > 0L },
            now,
            zoneId,
        )
        /**
         * Without a familyId both "me" values stay null, so no face can match self by id or by
         * name.
         */
        val mePersonId = enrichment.familyId?.let { mePersonStore.mePersonId(it) }
        val meDisplayName = enrichment.familyId?.let { mePersonStore.meDisplayName(it) }
        val namedPeopleByRef =
            loadNamedPeopleByMediaId(orderedRefs.mapNotNull { recordsByRef[it]?.mediaId }, mePersonId, meDisplayName)
        var selfPresent = false
        /**
         * zip stops at the shorter list, so surplus refs or digests are silently dropped.
         */
        val digests = orderedRefs.zip(baseDigests).map { (ref, digest) ->
            val asset = recordsByRef[ref] ?: return@map digest
            val dateTaken = asset.dateTakenMillis.takeIf { it > 0L }
            val timeContext = timeContextLabel(
                takenAtMillis = dateTaken,
                now = now,
                zoneId = zoneId,
                temporalMode = freshness.mode,
            )
            // A location already present in the base digest is kept; only a null or blank one is
            // filled from the asset.
            var location = digest.location
            if (location.isNullOrBlank()) {
                location = captionLocationLabel(asset)
            }
            val people = namedPeopleByRef[asset.mediaId].orEmpty()
            val imageHasSelf = people.any { it.isSelf }
            if (imageHasSelf) selfPresent = true
            // Example: four named faces, one of them self, leaves three non-self names, all within
            // the cap of three. An empty result becomes null, so no empty list reaches the digest.
            val personNames = if (namePolicy == CaptionNamePolicy.USE_NAMES) {
                people.filterNot { it.isSelf }
                    .map { it.name }
                    .take(Spec.MAX_NAMED_PEOPLE_PER_IMAGE)
                    .ifEmpty { null }
            } else {
                null
            }
            // selfPresent is either true or null, never false.
            digest.copy(
                timeContext = timeContext,
                location = location,
                selfPresent = if (imageHasSelf) true else null,
                namedPeople = personNames,
            )
        }
        val hints = buildBatchHints(records, selfPresentInSelection = selfPresent)
        return BuiltContext(
            digests = digests,
            hints = hints,
            freshnessTier = freshness.tier,
            namePolicy = namePolicy,
            selfPresentInSelection = selfPresent,
        )
    }

    /**
     * Order matters: the force flag and the NO_FULL_NAMES taboo are checked before
     * disclosesPeopleNames, so either one yields OMIT_ALL even when disclosure is on.
     */
    fun resolveNamePolicy(
        publishContext: PublishContextProfile,
        forceOmitAllNames: Boolean,
    ): CaptionNamePolicy = when {
        forceOmitAllNames -> CaptionNamePolicy.OMIT_ALL
        PublishTaboo.NO_FULL_NAMES in publishContext.taboos -> CaptionNamePolicy.OMIT_ALL
        publishContext.disclosesPeopleNames -> CaptionNamePolicy.USE_NAMES
        else -> CaptionNamePolicy.OMIT_ALL
    }

    /**
     * Runs one face query per media id. Faces whose cluster is not found, or whose name is blank
     * or a placeholder, are dropped. Media with no faces get no entry in the map. A face is self by
     * its cluster id or by a case-insensitive match of the stored "me" name.
     */
    private suspend fun loadNamedPeopleByMediaId(
        mediaIds: List<Long>,
        mePersonId: String?,
        meDisplayName: String?,
    ): Map<Long, List<ResolvedPerson>> {
        if (mediaIds.isEmpty()) return emptyMap()
        val allFaces = mutableListOf<PhotoFaceEntity>()
        for (mediaId in mediaIds) {
            allFaces.addAll(database.photoFaceDao().getByMediaId(mediaId))
        }
        // Clusters are fetched once for the whole batch rather than per face.
        val clusterIds = allFaces.map { it.clusterId }.distinct()
        val clusters = if (clusterIds.isEmpty()) emptyList() else database.personClusterDao().getByIdsSafe(clusterIds)
        val clusterById = clusters.associateBy { it.clusterId }
        return allFaces.groupBy { it.mediaId }.mapValues { (_, faces) ->
            faces.mapNotNull { face ->
                val cluster = clusterById[face.clusterId] ?: return@mapNotNull null
                val name = cluster.displayName?.trim().orEmpty()
                if (name.isEmpty() || PersonDisplayName.isPlaceholder(name)) return@mapNotNull null
                // Example: with meDisplayName "Ana", a cluster named "ana" counts as self even if
                // its id differs from mePersonId.
                val isSelf = face.clusterId == mePersonId || name.equals(meDisplayName, ignoreCase = true)
                ResolvedPerson(name = name, isSelf = isSelf)
            }
        }
    }

    private fun buildBatchHints(
        records: List<LocalAssetEntity>,
        selfPresentInSelection: Boolean,
    ): List<String> {
        // With no records there are no hints, whatever the self flag says.
        if (records.isEmpty()) return emptyList()
        val hints = mutableListOf<String>()
        if (selfPresentInSelection) {
            hints += "选中照片里包含本人出镜"
        }
        placeHint(records)?.let(hints::add)
        return hints
    }

    private fun timeContextLabel(
        takenAtMillis: Long?,
        now: Instant,
        zoneId: ZoneId,
        temporalMode: CaptionTemporalMode,
    ): String? {
        // The batch temporal mode can drop the time label for this image before any label is
        // built.
        if (CaptionFreshnessResolver.shouldSuppressTimeContext(
                takenAtMillis = takenAtMillis,
                mode = temporalMode,
                now = now,
                zoneId = zoneId,
            )
        ) {
            return null
        }
        val base = ImageDigestBuilder.timeContextLabel(takenAtMillis, zoneId) ?: return null
        // When the capture date and now fall on the same local date in zoneId, the base label gets
        // a "today" prefix; otherwise it is returned as is.
        return if (takenAtMillis != null && takenAtMillis > 0L &&
            Instant.ofEpochMilli(takenAtMillis).atZone(zoneId).toLocalDate() ==
            now.atZone(zoneId).toLocalDate()
        ) {
            "今天·$base"
        } else {
            base
        }
    }

    private fun placeHint(records: List<LocalAssetEntity>): String? {
        // toSet removes duplicates but keeps first-seen order. Example: labels A, B, A give {A,
        // B}, so the multi-place hint names A.
        val labels = records.mapNotNull { captionLocationLabel(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        val first = labels.firstOrNull() ?: return null
        return if (labels.size == 1) {
            "地点：$first"
        } else {
            "多地点：以 $first 等为主"
        }
    }

    private fun captionLocationLabel(record: LocalAssetEntity): String? {
        // A non-blank place-cluster display name takes precedence over the raw placeName.
        record.placeClusterDisplayName?.takeIf { it.isNotBlank() }?.let { return it }
        return record.placeName?.takeIf { it.isNotBlank() }
    }

    private data class ResolvedPerson(
        val name: String,
        val isSelf: Boolean,
    )

    private object Spec {
        /**
         * Cap on the non-self names copied into one digest under USE_NAMES.
         */
        const val MAX_NAMED_PEOPLE_PER_IMAGE = 3
    }
}
