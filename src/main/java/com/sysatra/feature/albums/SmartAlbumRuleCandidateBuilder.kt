/*
 * Finds local photos that match a smart album rule. Each public entry point follows the same path.
 * buildContext loads person clusters and face links. loadCandidateProjections picks the candidate
 * rows. toMatchRecord enriches each row with cluster ids and cached geocoding.
 * SmartAlbumRuleResolver.resolve adapts the rule to those records, and
 * SmartAlbumRuleEngine.matches filters them. Callers differ only in what they do with the matches:
 * count and preview them, mark already-imported items, or drop items already in the album or
 * excluded by recommendation state. Every call builds a fresh context, so the geocoding memo lives
 * for one call only.
 */
package com.sysatra.feature.albums

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GeocodingCacheDao
import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.LocalAssetRuleMatchProjection
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.database.getMediaIdsByClusterIdsSafe
import com.sysatra.core.database.getRuleMatchProjectionByMediaIdsSafe
import com.sysatra.core.database.ruleMatchCandidateMinDateTakenMillis
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumMembershipRowDto
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.network.SysaTraRepository

object SmartAlbumRuleCandidateBuilder {
    private const val TAG = "SysaTra.SmartAlbumMatch"

    /**
     * Rules that need no library resolution come back unchanged and touch no database. Otherwise
     * the rule is resolved against all candidate records, but no matching is done here.
     */
    suspend fun resolveIfNeeded(rule: SmartAlbumRule, database: SysaTraDatabase): SmartAlbumRule {
        if (!rule.requiresLibraryResolution) return rule
        val built = buildContext(database)
        val projections = loadCandidateProjections(rule, database, built)
        // Media with no face links get an empty cluster set instead of a missing entry.
        val records = projections.map { item -> item.toMatchRecord(built.clusterIdsByMediaId[item.mediaId].orEmpty(), built.geocoding) }
        return SmartAlbumRuleResolver.resolve(rule, records)
    }

    suspend fun estimateRuleMatches(
        rule: SmartAlbumRule,
        database: SysaTraDatabase,
        repository: SysaTraRepository,
        excludeAlbumId: String? = null
    ): SmartAlbumRuleMatchEstimate {
        val built = buildContext(database)
        val candidates = loadCandidateProjections(rule, database, built)
        val records = candidates.map { item -> item.toMatchRecord(built.clusterIdsByMediaId[item.mediaId].orEmpty(), built.geocoding) }
        val resolved = SmartAlbumRuleResolver.resolve(rule, records)
        // Records were mapped one-to-one from candidates in the same order, so zip pairs each
        // projection with its own record.
        val matchedProjections = candidates.zip(records).filter { (_, record) ->
            SmartAlbumRuleEngine.matches(record, resolved, built.ruleContext)
        }.map { (projection, _) -> projection }
        // A failed membership lookup is treated as "nothing imported yet".
        val memberships = runCatching { repository.listMyAlbumMemberships() }.getOrDefault(emptyList())
        // Preview takes the six newest matches by capture time. Rows without a uri are dropped by
        // mapNotNull, so fewer than six uris can come back.
        val previewProjections = matchedProjections.sortedByDescending { it.dateTakenMillis }.take(6)
        val previewUris = database.localAssetDao().getGridProjectionByMediaIdsSafe(previewProjections.map { it.mediaId }
        ).mapNotNull { it.uri }
        // With no album to compare against, newMatchCount is left at its default and the preview
        // covers all matches.
        if (excludeAlbumId.isNullOrBlank()) {
            return SmartAlbumRuleMatchEstimate(
                totalMatchCount = matchedProjections.size,
                previewUris = previewUris
            )
        }
        // Memberships span all of the user's albums, so only rows for the excluded album count as
        // imported.
        val imported = memberships.filter { it.albumId == excludeAlbumId }
        val importedLocalIds = imported.map { it.localAssetId }.toSet()
        val importedFingerprints = imported.map { it.fingerprintId }.toSet()
        // A match counts as imported when its media id, as a string, equals a membership local id,
        // or when its non-blank fingerprint is in the album's fingerprints. For example, mediaId
        // 42 matches localAssetId "42". Blank fingerprints become null and never match.
        val unimported = matchedProjections.filterNot { projection ->
            val fp = projection.serverFingerprintId?.takeIf { it.isNotBlank() }
            projection.mediaId.toString() in importedLocalIds ||
                (fp != null && fp in importedFingerprints)
        }
        val unimportedPreview = unimported.sortedByDescending { it.dateTakenMillis }.take(6)
        val unimportedPreviewUris = database.localAssetDao().getGridProjectionByMediaIdsSafe(unimportedPreview.map { it.mediaId }
        ).mapNotNull { it.uri }
        // totalMatchCount still counts every match, while the preview shows only unimported ones.
        return SmartAlbumRuleMatchEstimate(
            totalMatchCount = matchedProjections.size,
            previewUris = unimportedPreviewUris,
            newMatchCount = unimported.size
        )
    }

    /**
     * Returns every match, with already-imported items flagged rather than removed. Unlike the
     * other entry points, a failing membership call is not caught here and propagates to the
     * caller.
     */
    suspend fun scanImportCandidates(
        albumId: String,
        rule: SmartAlbumRule,
        existingFingerprintIds: Set<String>,
        database: SysaTraDatabase,
        repository: SysaTraRepository
    ): AlbumImportScanResult {
        val built = buildContext(database)
        val candidates = loadCandidateProjections(rule, database, built)
        val records = candidates.map { item ->
            item.toMatchRecord(built.clusterIdsByMediaId[item.mediaId].orEmpty(), built.geocoding)
        }
        val resolved = SmartAlbumRuleResolver.resolve(rule, records)
        val memberships = repository.listMyAlbumMemberships()
        val importedLocalIds = importedLocalIds(albumId, memberships)
        val importedFingerprints = importedFingerprints(albumId, memberships)
        // Caller-supplied fingerprints are merged with membership fingerprints, so either source
        // marks an item as already in the album. The local-id check uses memberships only.
        val knownFingerprints = existingFingerprintIds + importedFingerprints
        val matches = candidates.zip(records).filter { (_, record) ->
            SmartAlbumRuleEngine.matches(record, resolved, built.ruleContext)
        }
        // One batched grid query supplies uris keyed by media id. Matches without a grid row keep
        // a null uri.
        val gridMap = database.localAssetDao().getGridProjectionByMediaIdsSafe(matches.map { it.first.mediaId }
        ).associateBy { it.mediaId }
        val picks = matches.map { (projection, _) ->
            val fingerprint = projection.serverFingerprintId?.takeIf { it.isNotBlank() }
            val alreadyImported = projection.mediaId.toString() in importedLocalIds ||
                (fingerprint != null && fingerprint in knownFingerprints)
            // Already-imported items stay in the list but start unselected.
            AlbumImportCandidate(
                localId = projection.mediaId.toString(),
                fingerprintId = fingerprint,
                uri = gridMap[projection.mediaId]?.uri,
                takenAtMillis = projection.dateTakenMillis,
                isSelected = !alreadyImported,
                isAlreadyInAlbum = alreadyImported
            )
        }.sortedByDescending { it.takenAtMillis }
        // scannedCount is the number of candidates loaded before rule matching, not the number of
        // matches.
        return AlbumImportScanResult(
            candidates = picks,
            alreadyInAlbumCount = picks.count { it.isAlreadyInAlbum },
            scannedCount = candidates.size
        )
    }

    /**
     * Filters run cheapest first: imported items, then rule match, then the per-item suspend
     * recommendation check. That way the state lookups only run for real matches. Sorting is
     * newest first, with ties broken by face count and then media id, both descending, which makes
     * the order deterministic.
     */
    suspend fun scanFindMoreCandidates(
        albumId: String,
        rule: SmartAlbumRule,
        existingFingerprintIds: Set<String>,
        bannerLocalIds: Set<String>,
        database: SysaTraDatabase,
        repository: SysaTraRepository,
        recommendationStateStore: PhotoRecommendationStateStore,
        recommendationService: AlbumLifecycleRecommendationService
    ): List<AlbumFindMoreCandidate> {
        val built = buildContext(database)
        val candidates = loadCandidateProjections(rule, database, built)
        val records = candidates.map { item ->
            item.toMatchRecord(built.clusterIdsByMediaId[item.mediaId].orEmpty(), built.geocoding)
        }
        val resolved = SmartAlbumRuleResolver.resolve(rule, records)
        val memberships = runCatching { repository.listMyAlbumMemberships() }.getOrDefault(emptyList())
        val importedLocalIds = importedLocalIds(albumId, memberships)
        // Unlike scanImportCandidates, caller fingerprints here also feed the exclusion filter
        // directly.
        val importedFingerprints = importedFingerprints(albumId, memberships) + existingFingerprintIds
        val fallback = candidates.zip(records)
            .filterNot { (projection, _) ->
                val fingerprint = projection.serverFingerprintId?.takeIf { it.isNotBlank() }
                projection.mediaId.toString() in importedLocalIds ||
                    (fingerprint != null && fingerprint in importedFingerprints)
            }
            .filter { (_, record) -> SmartAlbumRuleEngine.matches(record, resolved, built.ruleContext) }
            .filterNot { (projection, _) ->
                shouldExcludeByRecommendationState(
                    albumId = albumId,
                    photoLocalId = projection.mediaId.toString(),
                    entity = projection.toCandidateEntity(),
                    recommendationStateStore = recommendationStateStore,
                    recommendationService = recommendationService
                )
            }
            .sortedWith(
                compareByDescending<Pair<LocalAssetRuleMatchProjection, SmartAlbumRuleMatchRecord>> { it.first.dateTakenMillis }
                    .thenByDescending { it.first.faceCount }
                    .thenByDescending { it.first.mediaId }
            )
            .map { (projection, _) ->
                AlbumFindMoreCandidate(
                    localId = projection.mediaId.toString(),
                    fingerprintId = projection.serverFingerprintId?.takeIf { it.isNotBlank() },
                    uri = null,
                    takenAtMillis = projection.dateTakenMillis
                )
            }
        val recommendationCandidates = fallback
        // AlbumFindMorePolicy decides the final pool from the rule matches and the ids already
        // shown in the banner.
        val resolvedCandidates = AlbumFindMorePolicy.resolveFindMorePool(
            missing = recommendationCandidates,
            bannerLocalIds = bannerLocalIds
        )
        // Returning early avoids a grid query with an empty id list.
        if (resolvedCandidates.isEmpty()) return emptyList()
        // localId values come from mediaId.toString(), so toLongOrNull round-trips them. The map
        // is keyed by string to match localId.
        val gridMap = database.localAssetDao().getGridProjectionByMediaIdsSafe(resolvedCandidates.mapNotNull { it.localId.toLongOrNull() }
        ).associateBy { it.mediaId.toString() }
        return resolvedCandidates.map { candidate ->
            candidate.copy(uri = gridMap[candidate.localId]?.uri)
        }
    }

    suspend fun buildAiCandidates(
        album: AlbumDto,
        ownerUserId: String,
        repository: SysaTraRepository,
        database: SysaTraDatabase,
        localMetaStore: AlbumLocalMetaStore,
        recommendationStateStore: PhotoRecommendationStateStore,
        recommendationService: AlbumLifecycleRecommendationService
    ): List<LocalAssetEntity> {
        // Visible person names are passed to the parser so a title that names a person can become
        // a person rule.
        val namedDisplayNames = loadNamedPersonDisplayNames(database)
        // Prefer a stored rule; otherwise parse one from the album description or title.
        val rule = localMetaStore.ruleFor(ownerUserId, album.id)
            ?: SmartAlbumRuleParser.parse(localMetaStore.descriptionFor(ownerUserId, album.id) ?: album.title, namedDisplayNames)?.rule
            ?: return emptyList()
        val built = buildContext(database)
        val candidates = loadCandidateProjections(rule, database, built)
        val records = candidates.map { item ->
            item.toMatchRecord(built.clusterIdsByMediaId[item.mediaId].orEmpty(), built.geocoding)
        }
        val resolved = SmartAlbumRuleResolver.resolve(rule, records)
        val memberships = runCatching { repository.listMyAlbumMemberships() }.getOrDefault(emptyList())
        val importedLocalIds = importedLocalIds(album.id, memberships)
        val importedFingerprints = importedFingerprints(album.id, memberships)
        // The result is full LocalAssetEntity rows rather than candidate DTOs, ordered like the
        // find-more list.
        return candidates.zip(records)
            .filterNot { it.first.mediaId.toString() in importedLocalIds || it.first.serverFingerprintId in importedFingerprints }
            .filter { (_, record) -> SmartAlbumRuleEngine.matches(record, resolved, built.ruleContext) }
            .filterNot { (projection, _) ->
                shouldExcludeByRecommendationState(
                    albumId = album.id,
                    photoLocalId = projection.mediaId.toString(),
                    entity = projection.toCandidateEntity(),
                    recommendationStateStore = recommendationStateStore,
                    recommendationService = recommendationService
                )
            }
            .map { (projection, _) -> projection.toCandidateEntity() }
            .sortedWith(
                compareByDescending<LocalAssetEntity> { it.dateTakenMillis }
                    .thenByDescending { it.faceCount }
                    .thenByDescending { it.mediaId }
            )
    }

    /**
     * Combines the photo's stored recommendation state with whether its inferred profile was
     * dismissed for this album. PhotoRecommendationFilters makes the final decision. It runs once
     * per candidate, so each call costs a store read and a profile inference.
     */
    private suspend fun shouldExcludeByRecommendationState(
        albumId: String,
        photoLocalId: String,
        entity: LocalAssetEntity,
        recommendationStateStore: PhotoRecommendationStateStore,
        recommendationService: AlbumLifecycleRecommendationService
    ): Boolean {
        val currentState = recommendationStateStore.stateFor(photoLocalId)
        val profile = AlbumInferenceProfiler.inferProfile(entity)
        val profileDismissed = recommendationService.isProfileDismissed(
            albumId = albumId,
            photoLocalId = photoLocalId,
            profile = profile
        )
        return PhotoRecommendationFilters.shouldExcludeCandidate(
            state = currentState,
            albumId = albumId,
            profileDismissedForPhoto = profileDismissed
        )
    }

    /**
     * Local asset ids of this album's memberships. Duplicate rows collapse in the set.
     */
    private fun importedLocalIds(
        albumId: String,
        memberships: List<AlbumMembershipRowDto>
    ): Set<String> {
        return memberships
            .filter { it.albumId == albumId }
            .map { it.localAssetId }
            .toSet()
    }

    /**
     * Fingerprint ids of this album's memberships, in the same way as importedLocalIds.
     */
    private fun importedFingerprints(
        albumId: String,
        memberships: List<AlbumMembershipRowDto>
    ): Set<String> {
        return memberships
            .filter { it.albumId == albumId }
            .map { it.fingerprintId }
            .toSet()
    }

    /**
     * Per-call snapshot shared by candidate loading and record building. It is rebuilt on every
     * public call, so it reflects the database at that moment.
     */
    private data class BuiltContext(
        val ruleContext: SmartAlbumRuleContext,
        val geocoding: GeocodingLookup,
        val clusterIdsByMediaId: Map<Long, Set<String>>
    )

    /**
     * Memoizes geocoding cache reads by grid key, so photos in the same grid cell cost one DAO
     * read. Keys whose DAO result is null are read again on each hit, because getOrPut treats a
     * stored null as absent.
     */
    private class GeocodingLookup(
        private val dao: GeocodingCacheDao
    ) {
        private val cache = mutableMapOf<String, GeocodingCacheEntity?>()

        suspend fun resolve(lat: Double?, lon: Double?): GeocodingCacheEntity? {
            // If either coordinate is missing, there is no lookup and no place data.
            if (lat == null || lon == null) return null
            val key = GeocodingGridKey.key(lat, lon)
            return cache.getOrPut(key) { dao.get(key) }
        }
    }

    private suspend fun loadCandidateProjections(
        rule: SmartAlbumRule,
        database: SysaTraDatabase,
        built: BuiltContext
    ): List<LocalAssetRuleMatchProjection> {
        // Without a person co-occurrence rule, the candidates are the most recent indexed assets,
        // capped at 2500, taken since the minimum rule-match date.
        val cooccurrence = rule.personShareCooccurrence
        if (cooccurrence == null) {
            return database.localAssetDao().getRuleMatchCandidatesSince(
                limit = 2500,
                minDateTakenMillis = ruleMatchCandidateMinDateTakenMillis()
            )
        }
        // One display name can map to several clusters. For example, with names A and B, where A
        // owns c1 and c2 and B owns c3, the result is [c1, c2, c3]. distinct drops repeats across
        // names.
        val clusterIds = cooccurrence.names.flatMap { name ->
            built.ruleContext.clusterIdsByDisplayName[name].orEmpty()
        }.distinct()
        // Names with no visible cluster leave nothing to seed from, so the rule gets no
        // candidates.
        if (clusterIds.isEmpty()) {
            Log.i(TAG, "personShare seed clusterIds=0 names=${cooccurrence.names.size}")
            return emptyList()
        }
        // A photo showing two of the named people is linked once per cluster, so distinct keeps
        // each media id once.
        val mediaIds = database.photoFaceDao().getMediaIdsByClusterIdsSafe(clusterIds).distinct()
        val projections = database.localAssetDao().getRuleMatchProjectionByMediaIdsSafe(mediaIds)
        // Logs the cluster, media and projection counts, which lets the number of seeded media be
        // compared with how many have rule-match projections.
        Log.i(TAG, "personShare seed clusters=${clusterIds.size} media=${mediaIds.size} indexed=${projections.size}")
        return projections
    }

    private suspend fun loadNamedPersonDisplayNames(database: SysaTraDatabase): List<String> {
        // Clusters without an effective display name are skipped.
        return database.personClusterDao().getVisible().mapNotNull { cluster ->
            PersonDisplayName.effective(cluster.displayName)
        }
    }

    /**
     * Reads all visible clusters and all cluster-media links on each call. The name map feeds rule
     * matching and person seeding. The media map supplies each record's cluster ids.
     */
    private suspend fun buildContext(database: SysaTraDatabase): BuiltContext {
        val clusters = database.personClusterDao().getVisible()
        // Clusters that share an effective display name are grouped under that name as a set of
        // ids.
        val clusterIdsByDisplayName = clusters.mapNotNull { cluster ->
            PersonDisplayName.effective(cluster.displayName)?.let { it to cluster.clusterId }
        }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
        val ruleContext = SmartAlbumRuleContext(clusterIdsByDisplayName)
        // Each media id maps to the set of clusters whose faces appear in it.
        val clusterIdsByMediaId = database.photoFaceDao().allClusterMediaLinks()
            .groupBy({ it.mediaId }, { it.clusterId })
            .mapValues { it.value.toSet() }
        return BuiltContext(
            ruleContext = ruleContext,
            geocoding = GeocodingLookup(database.geocodingCacheDao()),
            clusterIdsByMediaId = clusterIdsByMediaId
        )
    }

    private suspend fun LocalAssetRuleMatchProjection.toMatchRecord(
        personClusterIds: Set<String>,
        geocoding: GeocodingLookup
    ): SmartAlbumRuleMatchRecord {
        // Geocoding is looked up for every candidate, even those that already have a place name,
        // because locality, adminArea, country and ISO code come only from it.
        val geo = geocoding.resolve(latitude, longitude)
        return SmartAlbumRuleMatchRecord(
            localId = mediaId.toString(),
            takenAtMillis = dateTakenMillis.takeIf { it > 0L },
            latitude = latitude,
            longitude = longitude,
            faceCount = faceCount.coerceAtLeast(0),
            personClusterIds = personClusterIds,
            contentKindRaw = contentKindRaw,
            documentScore = documentScore,
            userHiddenAtMillis = userHiddenAtMillis,
            userMarkedAsPhoto = userMarkedAsPhoto,
            shouldFold = shouldFold,
            indexedAtMillis = indexedAt,
            width = width,
            height = height,
            printedAtMillis = printedAtMillis,
            legacyPlaceName = placeName ?: placeClusterDisplayName ?: geo?.displayName ?: geo?.locality ?: geo?.adminArea,
            placeClusterDisplayName = placeClusterDisplayName,
            placeName = placeName,
            adminArea = geo?.adminArea,
            locality = geo?.locality,
            country = geo?.country,
            isoCountryCode = geo?.isoCountryCode,
            geocodingResolved = geo?.geocodingState == "resolved",
            visionTopLabelsJSON = visionTopLabelsJSON
        )
    }
}
