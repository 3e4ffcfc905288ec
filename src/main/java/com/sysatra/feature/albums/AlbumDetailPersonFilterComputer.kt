/*
 * Builds the person filter for an album detail screen by linking each photo fingerprint to local
 * face cluster ids and server person ids, then deriving chips, filter hits and avatars from that
 * link table. Data flows from Input through buildPhysicalEntries, which merges photos by
 * fingerprint, into buildClusterIndex, which queries the database and fills shared mutable maps in
 * a fixed order: media-to-cluster links, name and server-id indexes, tag links, hidden clusters,
 * then companion clusters. chipOptionsFromIndex, filterHits, optionMatchesAlbum and
 * filterOptionsForFriendsAlbum read the finished ClusterIndex without changing it. The
 * attach*Avatar functions decorate chip options afterwards, and the hashing helpers at the end
 * turn inputs into cache keys.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.ClusterCoverFace
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterCatalogRow
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.getByIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.AlbumPhotoFaceDto
import com.sysatra.core.model.PersonFilterName
import com.sysatra.core.model.effectiveContributorId
import com.sysatra.core.model.isPresentationHiddenInGrid
import com.sysatra.core.model.mergingServerDetail

/**
 * Stateless helper; every function takes its inputs explicitly, so calls can run in any order once
 * a ClusterIndex exists.
 */
object AlbumDetailPersonFilterComputer {
    /**
     * Separator inside dedupe keys in appendTag and in face signal keys, so the person id and the
     * name or face id stay distinct segments.
     */
    private const val FACE_SEP = "|"
    /**
     * Distinct prefixes keep a face signal key from ever equalling a tag signal key in
     * collectPersonSignalKeys.
     */
    private const val FACE_PREFIX = "f:"
    private const val TAG_PREFIX = "t:"
    private const val ALL_LABEL = ""

    /**
     * Whether to show the person filter chip section.
     */
    fun showsPersonFilterSection(
        optionCount: Int,
        visibility: String?,
        canContribute: Boolean,
    ): Boolean {
        // With at most one option there is nothing to choose between, e.g. only the All chip gives
        // optionCount 1 and hides the section.
        if (optionCount <= 1) return false
        // Only "friends" albums are gated on contribution rights; any other visibility, including
        // null, shows the section.
        return visibility != "friends" || canContribute
    }

    /**
     * Raw inputs for buildClusterIndex; projections map fingerprints and media ids to local media,
     * and familyId selects which server links apply.
     */
    data class Input(
        val albumPhotos: List<AlbumPhotoDto>,
        val chapterPhotoEntries: List<AlbumPhotoDto>,
        val presentationMemberGroups: List<List<AlbumPhotoDto>> = emptyList(),
        val projections: AlbumDetailProjectionMaps,
        val familyId: String?,
    )

    /**
     * One deduplicated server person signal, taken from a photo's person tag or from a face that
     * carries a person id.
     */
    data class ServerPersonTag(
        val personId: String,
        val displayName: String,
    )

    /**
     * One chip before it becomes an option; personId is the first local cluster id for local
     * names, or the server person id for server-only names.
     */
    data class NamedChipBucket(
        val displayName: String,
        val personId: String,
        val clusterIds: Set<String>,
    )

    /**
     * Set values in clusterIdsByFingerprint mix local cluster ids, server person ids from tags and
     * faces, and companion cluster ids, so lookups by either kind of id work.
     */
    data class ClusterIndex(
        /** Physical fingerprints (merged grid may contain extra entries from [presentationMemberGroups]). */
        val physicalFingerprints: Set<String>,
        val clusterIdsByFingerprint: Map<String, Set<String>>,
        val serverPersonIdsByClusterId: Map<String, String>,
        /** Named cluster → unnamed companion clusters (cosine) that appear in the album. */
        val companionIdsByNamedCluster: Map<String, Set<String>> = emptyMap(),
        /** All `person_tags` / `photo_faces.person_id` from [AlbumPhotoDto] entries. */
        val serverTags: List<ServerPersonTag> = emptyList(),
        val identityKeys: Set<String> = emptySet(),
        /** Hidden cluster ids; never shown as chips. */
        val hiddenClusterIds: Set<String> = emptySet(),
        /** Normalized names whose linked clusters are all hidden. */
        val fullyHiddenNormalizedNames: Set<String> = emptySet(),
    )

    /**
     * Server tags are gathered from the raw album photos, the merged entries and each presentation
     * group, so a tag present in any of them counts once appendTag has removed duplicates.
     */
    suspend fun buildClusterIndex(
        database: SysaTraDatabase,
        input: Input,
    ): ClusterIndex = buildClusterIndex(
        database = database,
        photos = buildPhysicalEntries(input),
        projections = input.projections,
        familyId = input.familyId,
        serverTagSources = serverTagSources(input),
    )

    /**
     * linkedMapOf keeps first-insertion order, so the result lists photos in album order followed
     * by fingerprints first seen in presentation groups.
     */
    fun buildPhysicalEntries(input: Input): List<AlbumPhotoDto> {
        val merged = linkedMapOf<String, AlbumPhotoDto>()
        input.albumPhotos.forEach { dto ->
            val prior = merged[dto.fingerprintId]
            // A repeated fingerprint is folded into the earlier entry through mergingServerDetail
            // rather than replacing it.
            merged[dto.fingerprintId] = if (prior == null) dto else prior.mergingServerDetail(dto)
        }
        /**
         * Group members join the map too, so hidden photos that only appear inside a group still
         * get an entry.
         */
        input.presentationMemberGroups.forEach { group ->
            group.forEach { dto ->
                val prior = merged[dto.fingerprintId]
                merged[dto.fingerprintId] = if (prior == null) dto else prior.mergingServerDetail(dto)
            }
        }
        /**
         * Hidden album photos were merged in the first pass; this third pass merges them again on
         * top of whatever the group pass produced.
         */
        input.albumPhotos.filter { it.isPresentationHiddenInGrid() }.forEach { dto ->
            val prior = merged[dto.fingerprintId]
            merged[dto.fingerprintId] = if (prior == null) dto else prior.mergingServerDetail(dto)
        }
        /**
         * The map is empty only when there are no album photos and no group members; then chapter
         * entries are used as they are.
         */
        if (merged.isNotEmpty()) return merged.values.toList()
        return input.chapterPhotoEntries
    }

    fun presentationMemberGroups(
        photos: List<AlbumPhotoDto>,
        usesServerPresentationMetadata: Boolean,
    ): List<List<AlbumPhotoDto>> {
        // Without server presentation metadata no grouping is attempted and the caller gets an
        // empty list.
        if (!usesServerPresentationMetadata) return emptyList()
        return presentationMemberGroups(photos)
    }

    /**
     * Pairs each visible photo with hidden photos that belong to it. Example: visible A with local
     * id "5", hidden B with local id "5" and hidden C with local id "9", none with member counts,
     * gives [[A, B]].
     */
    fun presentationMemberGroups(photos: List<AlbumPhotoDto>): List<List<AlbumPhotoDto>> {
        val visibles = photos.filter { !it.isPresentationHiddenInGrid() }
        // No visible photo means there is no primary to group under.
        if (visibles.isEmpty()) return emptyList()
        val hiddens = photos.filter { it.isPresentationHiddenInGrid() }
        // No hidden photo means no group can reach two entries.
        if (hiddens.isEmpty()) return emptyList()
        return visibles.map { primary ->
            val members = hiddens.filter { hidden ->
                hidden.fingerprintId != primary.fingerprintId &&
                    (
                        (hidden.localAssetId != null && hidden.localAssetId == primary.localAssetId) ||
                            (hidden.presentationMemberCount != null && primary.presentationMemberCount != null)
                        )
            }
            // A hidden photo is a member when its local asset id equals the primary's, or when
            // both carry a presentationMemberCount; the second rule lets one hidden photo join
            // several primaries.
            if (members.isEmpty()) emptyList() else listOf(primary) + members
        }.filter { it.size > 1 }
    }

    /**
     * The order of steps below matters: the name and server-id indexes are built from clusters
     * already linked by media, tag linking reads those indexes, and companion links are applied
     * last so they extend every fingerprint's final cluster set.
     */
    suspend fun buildClusterIndex(
        database: SysaTraDatabase,
        photos: List<AlbumPhotoDto>,
        projections: AlbumDetailProjectionMaps,
        familyId: String?,
        serverTagSources: List<List<AlbumPhotoDto>> = listOf(photos),
    ): ClusterIndex {
        // Empty when familyId is null or blank, which turns off every server-id based link below.
        val serverPersonIdByClusterId = loadServerPersonIdsByCluster(database, familyId)
        // Keys are media id strings and server fingerprint ids; the same map also feeds
        // buildCompanionClusters.
        val mediaIdToClusters = buildClusterIdsByMemberKey(database, photos, projections)
        val identityKeys = buildIdentityKeys(photos, projections)
        val clustersByFingerprint = linkClustersToFingerprints(photos, projections, mediaIdToClusters)
        val serverTags = collectServerTags(serverTagSources)
        // These two maps are filled by indexOptionsForServerTags and then read by
        // linkServerTagsToFingerprints.
        val clustersByServerPersonId = mutableMapOf<String, MutableSet<String>>()
        val clustersByNormalizedName = mutableMapOf<String, MutableSet<String>>()

        indexOptionsForServerTags(
            clustersByFingerprint = clustersByFingerprint,
            serverPersonIdByClusterId = serverPersonIdByClusterId,
            database = database,
            clustersByServerPersonId = clustersByServerPersonId,
            clustersByNormalizedName = clustersByNormalizedName,
        )

        linkServerTagsToFingerprints(
            physical = photos,
            clustersByFingerprint = clustersByFingerprint,
            serverTags = serverTags,
            clustersByServerPersonId = clustersByServerPersonId,
            clustersByNormalizedName = clustersByNormalizedName,
        )

        val personClusterDao = database.personClusterDao()
        // Hidden ids are taken from the DAO rows, not from any photo, so a hidden cluster is
        // excluded even when it has no face in this album.
        val hiddenClusters = personClusterDao.getHidden()
        val hiddenClusterIds = hiddenClusters.map { it.clusterId }.toSet()
        // Both hidden and visible rows go into the catalog, so PersonFilterHiddenCatalog sees
        // every cluster that carries a given name.
        val catalog = (hiddenClusters + personClusterDao.getVisible()).map {
            PersonFilterHiddenCatalog.Cluster(
                clusterId = it.clusterId,
                displayName = it.displayName,
                isHidden = it.isHidden,
            )
        }
        val fullyHiddenNormalizedNames = PersonFilterHiddenCatalog.fullyHiddenNormalizedNames(catalog)

        val companionsByNamedCluster = buildCompanionClusters(
            database = database,
            clustersByFingerprint = clustersByFingerprint,
            mediaIdToClusters = mediaIdToClusters,
            identityKeys = identityKeys,
            projections = projections,
            hiddenClusterIds = hiddenClusterIds,
        )
        applyCompanionLinks(clustersByFingerprint, companionsByNamedCluster)

        // physicalFingerprints lists every photo passed in, even ones whose cluster set is empty.
        return ClusterIndex(
            physicalFingerprints = photos.map { it.fingerprintId }.toSet(),
            clusterIdsByFingerprint = clustersByFingerprint,
            serverPersonIdsByClusterId = serverPersonIdByClusterId,
            companionIdsByNamedCluster = companionsByNamedCluster,
            serverTags = serverTags,
            identityKeys = identityKeys,
            hiddenClusterIds = hiddenClusterIds,
            fullyHiddenNormalizedNames = fullyHiddenNormalizedNames,
        )
    }

    /**
     * Returns the fingerprints whose cluster set shares at least one id with the expanded
     * selection; an empty selection matches nothing rather than everything.
     */
    fun filterHits(
        index: ClusterIndex,
        selectedPersonIds: Collection<String>,
    ): Set<String> {
        if (selectedPersonIds.isEmpty()) return emptySet()
        // Expansion adds linked clusters, server ids and companions, so selecting a chip's person
        // id also finds photos linked only through those.
        val expandedSelection = expandSelectedPersonIds(selectedPersonIds, index)
        if (expandedSelection.isEmpty()) return emptySet()
        return index.clusterIdsByFingerprint.filterValues { clusterIds ->
            clusterIds.any { it in expandedSelection }
        }.keys
    }

    /**
     * Plain union of local and remote hit sets; duplicates collapse.
     */
    fun mergeFilterHits(
        localHits: Set<String>,
        remoteHits: Set<String>,
    ): Set<String> = buildSet {
        addAll(localHits)
        addAll(remoteHits)
    }

    /**
     * The All option has a null personId and is kept unconditionally; the others must match a
     * photo in the album before hidden-catalog filtering runs.
     */
    fun filterOptionsForFriendsAlbum(
        options: List<AlbumPersonFilterOption>,
        physicalEntries: List<AlbumPhotoDto>,
        index: ClusterIndex,
    ): List<AlbumPersonFilterOption> = options
        .filter { option ->
            option.personId == null || optionMatchesAlbum(
                option = option,
                physicalEntries = physicalEntries,
                index = index,
            )
        }
        .let { filtered ->
            PersonFilterHiddenCatalog.filterOptions(
                options = filtered,
                hiddenClusterIds = index.hiddenClusterIds,
                fullyHiddenNames = index.fullyHiddenNormalizedNames,
            )
        }

    /**
     * Chip options from [ClusterIndex].
     * Non-empty [photos] let chips pick a remote share avatar (share image + face bbox).
     */
    fun chipOptionsFromIndex(
        index: ClusterIndex,
        localNamedByClusterId: Map<String, String> = emptyMap(),
        photos: List<AlbumPhotoDto> = emptyList(),
    ): List<AlbumPersonFilterOption> {
        // Ids here include server person ids as well as cluster ids; only those with a non-blank
        // entry in localNamedByClusterId survive into localMap.
        val namedClusterIds = index.clusterIdsByFingerprint.values.flatten().toSet()
        val localMap = namedClusterIds
            .mapNotNull { clusterId ->
                localNamedByClusterId[clusterId]
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { clusterId to it }
            }
            .toMap()
        val namedBuckets = namedChipBuckets(
            localClusterIdToName = localMap,
            serverTags = index.serverTags,
            hiddenClusterIds = index.hiddenClusterIds,
            fullyHiddenNormalizedNames = index.fullyHiddenNormalizedNames,
        )
        // With no named bucket no chips are produced at all, not even the All option.
        if (namedBuckets.isEmpty()) return emptyList()

        // The All option always comes first, followed by buckets in namedChipBuckets order.
        return listOf(AlbumPersonFilterOption(personId = null, label = ALL_LABEL)) +
            namedBuckets.map { bucket ->
                attachRemoteShareAvatar(
                    option = AlbumPersonFilterOption(
                        label = bucket.displayName,
                        personId = bucket.personId,
                        clusterIds = bucket.clusterIds,
                        serverPersonIds = serverPersonIdsForBucket(bucket, index),
                    ),
                    photos = photos,
                    serverTags = index.serverTags,
                )
            }
    }

    /**
     * Collects server person ids for a bucket from three sources: the bucket's own id when it has
     * no clusters, the server ids linked to its clusters, and every server tag whose name
     * normalizes to the bucket name.
     */
    internal fun serverPersonIdsForBucket(
        bucket: NamedChipBucket,
        index: ClusterIndex,
    ): Set<String> = buildSet {
        // A bucket without clusters came from a server tag, so its personId already is a server
        // person id.
        if (bucket.clusterIds.isEmpty() && bucket.personId.isNotBlank()) {
            add(bucket.personId)
        }
        // Blank linked server ids are skipped so they cannot widen a match.
        bucket.clusterIds.forEach { clusterId ->
            index.serverPersonIdsByClusterId[clusterId]
                ?.takeIf { it.isNotBlank() }
                ?.let(::add)
        }
        val normalized = PersonFilterName.normalize(bucket.displayName)
        index.serverTags
            .filter { PersonFilterName.normalize(it.displayName) == normalized }
            .mapNotNull { it.personId.takeIf(String::isNotBlank) }
            .forEach(::add)
    }

    /** Cluster-first buckets keyed by normalized name, plus server-only names (server person id as object id). */
    internal fun namedChipBuckets(
        localClusterIdToName: Map<String, String>,
        serverTags: List<ServerPersonTag> = emptyList(),
        hiddenClusterIds: Set<String> = emptySet(),
        fullyHiddenNormalizedNames: Set<String> = emptySet(),
    ): List<NamedChipBucket> {
        val buckets = linkedMapOf<String, NamedChipBucket>()
        localClusterIdToName.forEach { (clusterId, rawName) ->
            if (clusterId in hiddenClusterIds) return@forEach
            val name = rawName.trim()
            if (name.isEmpty()) return@forEach
            // Names the catalog reports as fully hidden are dropped for local clusters as well as
            // server tags.
            if (!PersonFilterHiddenCatalog.shouldKeepServerTag(name, fullyHiddenNormalizedNames)) return@forEach
            val key = PersonFilterName.normalize(name)
            val prior = buckets[key]
            buckets[key] = if (prior == null) {
                NamedChipBucket(
                    displayName = name,
                    personId = clusterId,
                    clusterIds = linkedSetOf(clusterId),
                )
            } else {
                // The first cluster's trimmed name stays as the display name; later clusters only
                // extend clusterIds.
                prior.copy(clusterIds = prior.clusterIds + clusterId)
            }
        }
        serverTags.forEach { tag ->
            val name = tag.displayName.trim()
            if (name.isEmpty() || tag.personId.isBlank()) return@forEach
            if (!PersonFilterHiddenCatalog.shouldKeepServerTag(name, fullyHiddenNormalizedNames)) return@forEach
            val key = PersonFilterName.normalize(name)
            // A server tag never overrides or merges into an existing bucket; it only fills names
            // nothing local has claimed.
            if (buckets.containsKey(key)) return@forEach
            buckets[key] = NamedChipBucket(
                displayName = name,
                personId = tag.personId,
                clusterIds = emptySet(),
            )
        }
        return buckets.values.toList()
    }

    /**
     * Adds the cluster ids of each option whose personId is selected; companions and server links
     * are not added here, unlike expandSelectedPersonIds.
     */
    fun expandChipSelection(
        selectedPersonIds: Collection<String>,
        options: List<AlbumPersonFilterOption>,
    ): Set<String> {
        if (selectedPersonIds.isEmpty()) return emptySet()
        return buildSet {
            addAll(selectedPersonIds)
            options.forEach { option ->
                if (option.personId in selectedPersonIds) {
                    addAll(option.clusterIds)
                }
            }
        }
    }

    /**
     * The All option matches any album. Otherwise a photo matches by any linked cluster or
     * companion, by a tag or face whose person id is in serverPersonIds, or by a tag or face whose
     * name normalizes to the label.
     */
    fun optionMatchesAlbum(
        option: AlbumPersonFilterOption,
        physicalEntries: List<AlbumPhotoDto>,
        index: ClusterIndex,
    ): Boolean {
        val objectId = option.personId ?: return true
        // The base set holds only the option's id, so this adds exactly one level of companions
        // for that id.
        val clusterIds = setOf(objectId).let { base ->
            base + base.flatMap { cid ->
                index.companionIdsByNamedCluster[cid].orEmpty()
            }
        }.toMutableSet()
        // A blank label turns off every name-based match below, leaving only id matches.
        val normalizedLabel = if (option.label.isNotBlank()) {
            PersonFilterName.normalize(option.label)
        } else {
            null
        }
        // objectId is included as a server id too, which covers server-only options whose personId
        // is a server person id.
        val serverPersonIds = mutableSetOf(objectId)
        index.serverPersonIdsByClusterId[objectId]?.let(serverPersonIds::add)
        normalizedLabel?.let { name ->
            index.serverTags
                .filter { PersonFilterName.normalize(it.displayName) == name }
                .forEach { serverPersonIds.add(it.personId) }
        }
        // Returns on the first matching photo; an empty entry list never matches.
        return physicalEntries.any { photo ->
            val hitsByCluster = index.clusterIdsByFingerprint[photo.fingerprintId]
                .orEmpty()
                .any { it in clusterIds }
            hitsByCluster || photo.personTags.any { tag ->
                tag.personId in serverPersonIds ||
                    (normalizedLabel != null && PersonFilterName.normalize(tag.displayName) == normalizedLabel)
            } || photo.photoFaces.any { face ->
                (face.personId != null && face.personId in serverPersonIds) ||
                    (
                        normalizedLabel != null &&
                            face.displayName
                                ?.takeIf { it.isNotBlank() }
                                ?.let { PersonFilterName.normalize(it) == normalizedLabel } == true
                        )
            }
        }
    }

    /**
     * Each cluster id is kept and its linked server person id added next to it, e.g. [c1, c2] with
     * c1→s7 gives {c1, s7, c2}.
     */
    fun resolvePersonIdsForClusters(
        clusterIds: Collection<String>,
        serverPersonIdsByClusterId: Map<String, String>,
    ): Set<String> = buildSet {
        clusterIds.forEach { clusterId ->
            add(clusterId)
            serverPersonIdsByClusterId[clusterId]?.let(::add)
        }
    }

    fun physicalFingerprints(photos: List<AlbumPhotoDto>): Set<String> =
        photos.map { it.fingerprintId }.toSet()

    /**
     * Prefers detail photos and enriches each one with a local id from the grid photo sharing its
     * fingerprint: the grid's localAssetId, else its mediaId as text, else the dto's own value.
     */
    internal fun mergePersonFilterPhotos(
        gridPhotos: List<AlbumDetailPhotoItem>,
        detailPhotos: List<AlbumPhotoDto>,
    ): List<AlbumPhotoDto> {
        val localAssetByServerFingerprint = gridPhotos.associateBy { it.fingerprintId }
        if (detailPhotos.isNotEmpty()) {
            return detailPhotos.map { dto ->
                val grid = localAssetByServerFingerprint[dto.fingerprintId]
                val localAssetId = grid?.localAssetId
                    ?: grid?.mediaId?.toString()
                    ?: dto.localAssetId
                dto.copy(localAssetId = localAssetId)
            }
        }
        // With no detail photos, minimal dtos built from grid items carry only a fingerprint and a
        // local id, so they have no tags or faces.
        return gridPhotos.map { photo ->
            AlbumPhotoDto(
                fingerprintId = photo.fingerprintId,
                localAssetId = photo.localAssetId ?: photo.mediaId?.toString(),
            )
        }
    }

    /**
     * True when at least one photo carries a person tag or a face; an empty list gives false.
     */
    internal fun hasPersonFilterTagEvidence(photos: List<AlbumPhotoDto>): Boolean =
        photos.any { it.personTags.isNotEmpty() || it.photoFaces.isNotEmpty() }

    /**
     * True when the photo's contributor is [userId]. Without a contributor id, contributors
     * match by the photo's local asset id in [visibleMemberLocalIds].
     */
    fun isUploadedByCurrentUser(
        photo: AlbumPhotoDto,
        userId: String?,
        visibleMemberLocalIds: Set<String>,
        canContribute: Boolean,
    ): Boolean {
        // A missing user id means no photo counts as the user's own.
        if (userId.isNullOrBlank()) return false
        val contributorId = photo.effectiveContributorId()
        if (contributorId.isNotEmpty()) return contributorId == userId
        if (!canContribute) return false
        // Photos without a local asset id cannot be matched through visibleMemberLocalIds.
        val localId = photo.localAssetId ?: return false
        return localId in visibleMemberLocalIds
    }

    /**
     * Album photos come first so their tags take the earlier positions in the deduplicated tag
     * list.
     */
    private fun serverTagSources(input: Input): List<List<AlbumPhotoDto>> = buildList {
        add(input.albumPhotos)
        add(buildPhysicalEntries(input))
        input.presentationMemberGroups.forEach { add(it) }
    }

    /**
     * Tries three passes in priority order and returns the first option a face can decorate: a
     * face whose person id matches, then a face whose name matches the label, then a tag match on
     * a photo with exactly one usable face box. Otherwise the option comes back unchanged.
     */
    internal fun attachRemoteShareAvatar(
        option: AlbumPersonFilterOption,
        photos: List<AlbumPhotoDto>,
        serverTags: List<ServerPersonTag>,
    ): AlbumPersonFilterOption {
        // The All option has no person and keeps no avatar.
        val personId = option.personId ?: return option
        val normalizedLabel = PersonFilterName.normalize(option.label)
        // Server ids matching the option are its own id plus ids of tags whose name normalizes to
        // the label.
        val matchingServerIds = buildSet {
            add(personId)
            serverTags
                .filter { PersonFilterName.normalize(it.displayName) == normalizedLabel }
                .forEach { add(it.personId) }
        }

        // Needs both a non-blank share image url and a usable bounding box; the cache key combines
        // fingerprint and face id so each face gets its own entry.
        fun attach(photo: AlbumPhotoDto, face: AlbumPhotoFaceDto): AlbumPersonFilterOption? {
            val imageUrl = photo.shareImageUrl?.takeIf { it.isNotBlank() } ?: return null
            val bbox = face.bbox?.takeIf { it.isUsable } ?: return null
            return option.copy(
                avatarShareImageUrl = imageUrl,
                avatarShareCrypto = photo.shareCrypto,
                avatarBBox = bbox,
                avatarCacheKey = "share-face-${photo.fingerprintId}-${face.faceId ?: ""}",
            )
        }

        photos.forEach { photo ->
            photo.photoFaces.forEach { face ->
                if (face.personId == null || face.personId !in matchingServerIds) return@forEach
                // The return inside the inline forEach leaves attachRemoteShareAvatar itself on
                // the first success.
                attach(photo, face)?.let { return it }
            }
        }
        photos.forEach { photo ->
            photo.photoFaces.forEach { face ->
                val faceName = face.displayName.orEmpty()
                // Faces without a usable name are skipped so they cannot match a label by name.
                if (PersonFilterName.normalize(faceName).isEmpty()) return@forEach
                if (PersonFilterName.normalize(faceName) != normalizedLabel) return@forEach
                attach(photo, face)?.let { return it }
            }
        }
        photos.forEach { photo ->
            photo.personTags.forEach { tag ->
                val tagMatches = tag.personId in matchingServerIds ||
                    PersonFilterName.normalize(tag.displayName) == normalizedLabel
                if (!tagMatches) return@forEach
                val bboxFaces = photo.photoFaces.filter { it.bbox?.isUsable == true }
                // With several usable faces the tag cannot say which face is the person, so the
                // photo is passed over.
                if (bboxFaces.size == 1) {
                    attach(photo, bboxFaces[0])?.let { return it }
                }
                return@forEach
            }
        }
        return option
    }

    /**
     * Loads every cover face and every cluster media link, keeps links for the clusters the
     * options mention, resolves uris for cover and linked media in one batch, then hands the maps
     * to the pure overload.
     */
    suspend fun attachLocalCoverAvatars(
        options: List<AlbumPersonFilterOption>,
        database: SysaTraDatabase,
    ): List<AlbumPersonFilterOption> {
        val photoFaceDao = database.photoFaceDao()
        val coversByClusterId = photoFaceDao.coverFaceByCluster().associateBy { it.clusterId }
        // personId is included because for local chips it is itself a cluster id.
        val interestingClusterIds = options
            .flatMap { option -> option.clusterIds + listOfNotNull(option.personId) }
            .distinct()
        val clusterIdSet = interestingClusterIds.toSet()
        val mediaIdsByClusterId = photoFaceDao.allClusterMediaLinks()
            .filter { it.clusterId in clusterIdSet }
            .groupBy({ it.clusterId }, { it.mediaId })
        val uriByMediaId = buildMap {
            val mediaIds = interestingClusterIds
                .mapNotNull { clusterId -> coversByClusterId[clusterId]?.mediaId }
                .plus(mediaIdsByClusterId.values.flatten())
                .distinct()
            // Returning from buildMap early skips the database query when there is no media to
            // look up.
            if (mediaIds.isEmpty()) return@buildMap
            database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds).forEach { projection ->
                put(projection.mediaId, projection.uri)
            }
        }
        return attachLocalCoverAvatars(options, coversByClusterId, uriByMediaId, mediaIdsByClusterId)
    }

    /**
     * Options that already have a usable avatar, such as a remote share face, are left untouched.
     */
    fun attachLocalCoverAvatars(
        options: List<AlbumPersonFilterOption>,
        coversByClusterId: Map<String, ClusterCoverFace>,
        uriByMediaId: Map<Long, String>,
        mediaIdsByClusterId: Map<String, List<Long>> = emptyMap(),
    ): List<AlbumPersonFilterOption> {
        return options.map { option ->
            if (option.hasUsableAvatar) return@map option
            // Covers are ranked by box area, e.g. a 0.5×0.4 box (area 0.2) is tried before a
            // 0.2×0.2 box (area 0.04), and the first cover whose media has a non-blank uri wins.
            val clusterIds = (option.clusterIds + listOfNotNull(option.personId)).distinct()
            // Try the largest cover face first; fall back to any cluster photo with a uri.
            val bestCover = clusterIds
                .mapNotNull { coversByClusterId[it] }
                .sortedByDescending { cover ->
                    cover.boundingBox().let { box -> (box.right - box.left) * (box.bottom - box.top) }
                }
                .firstNotNullOfOrNull { coverFace ->
                    val uri = uriByMediaId[coverFace.mediaId].orEmpty().takeIf { it.isNotBlank() }
                        ?: return@firstNotNullOfOrNull null
                    // An invalid box is dropped while the uri is kept, so the avatar shows the
                    // whole image instead of a bad crop.
                    val box = coverFace.boundingBox()
                    option.copy(
                        avatarLocalUri = uri,
                        avatarLocalBox = if (box.isValid()) box else null,
                    )
                }
            if (bestCover != null) return@map bestCover
            // The fallback takes the first linked media with a uri, in cluster order, and sets no
            // crop box.
            val fallbackUri = clusterIds
                .flatMap { mediaIdsByClusterId[it].orEmpty() }
                .firstNotNullOfOrNull { mediaId ->
                    uriByMediaId[mediaId]?.takeIf { it.isNotBlank() }
                }
            if (fallbackUri != null) option.copy(avatarLocalUri = fallbackUri, avatarLocalBox = null) else option
        }
    }

    /**
     * associate keeps the last pair for a repeated cluster id, so a cluster with several links
     * maps to the last server person id returned.
     */
    private suspend fun loadServerPersonIdsByCluster(
        database: SysaTraDatabase,
        familyId: String?,
    ): Map<String, String> {
        if (familyId.isNullOrBlank()) return emptyMap()
        return database.clusterServerLinkDao().getAllForFamily(familyId)
            .associate { it.clusterId to it.serverPersonId }
    }

    /**
     * Cluster ids keyed by media id and by server fingerprint id.
     */
    private suspend fun buildClusterIdsByMemberKey(
        database: SysaTraDatabase,
        physical: List<AlbumPhotoDto>,
        projections: AlbumDetailProjectionMaps,
    ): Map<String, Set<String>> {
        val mediaIds = buildSet {
            physical.forEach { photo ->
                photo.localAssetId?.toLongOrNull()?.let(::add)
                projections.byFingerprint[photo.fingerprintId]?.let { add(it.mediaId) }
            }
        }
        // Skips the query when no photo resolves to local media.
        if (mediaIds.isEmpty()) return emptyMap()
        val mediaIdToClusters = database.photoFaceDao().clusterMediaLinksForMediaIdsSafe(mediaIds.toList(),
        ).groupBy(
            { it.mediaId },
            { it.clusterId },
        ).mapValues { it.value.toSet() }
        val memberKeyToClusters = mutableMapOf<String, MutableSet<String>>()
        mediaIdToClusters.forEach { (mediaId, clusters) ->
            clusters.forEach { clusterId ->
                memberKeyToClusters.linkCluster(clusterId, mediaId.toString())
                projections.byMediaId[mediaId.toString()]?.serverFingerprintId?.let { serverFp ->
                    memberKeyToClusters.linkCluster(clusterId, serverFp)
                }
            }
        }
        return memberKeyToClusters
    }

    /**
     * Blank keys are ignored; linkedSetOf keeps clusters in the order they were first linked.
     */
    private fun MutableMap<String, MutableSet<String>>.linkCluster(
        clusterId: String,
        key: String,
    ) {
        if (key.isBlank()) return
        getOrPut(key) { linkedSetOf() }.add(clusterId)
    }

    /**
     * Every id that can name a photo in this album: fingerprint, local asset id, projected media
     * id and server fingerprint; buildCompanionClusters uses it to test album membership.
     */
    private fun buildIdentityKeys(
        physical: List<AlbumPhotoDto>,
        projections: AlbumDetailProjectionMaps,
    ): Set<String> = buildSet {
        physical.forEach { photo ->
            add(photo.fingerprintId)
            photo.localAssetId?.let(::add)
            projections.byFingerprint[photo.fingerprintId]?.let { projection ->
                add(projection.mediaId.toString())
                projection.serverFingerprintId?.let(::add)
            }
        }
    }

    /**
     * Looks each photo up under its local ids and under its own and server fingerprints, and
     * stores only photos that reach at least one cluster.
     */
    private fun linkClustersToFingerprints(
        physical: List<AlbumPhotoDto>,
        projections: AlbumDetailProjectionMaps,
        clusterIdsByMemberKey: Map<String, Set<String>>,
    ): MutableMap<String, MutableSet<String>> {
        val clustersByFingerprint = mutableMapOf<String, MutableSet<String>>()
        physical.forEach { photo ->
            val linked = mutableSetOf<String>()
            val memberKeys = buildList {
                photo.localAssetId?.let(::add)
                projections.byFingerprint[photo.fingerprintId]?.let { add(it.mediaId.toString()) }
            }.distinct()
            // Only numeric member keys are mapped through byMediaId to a server fingerprint;
            // non-numeric local ids are looked up directly only.
            val fingerprintKeys = buildSet {
                add(photo.fingerprintId)
                memberKeys.forEach { key ->
                    key.toLongOrNull()?.let { mediaId ->
                        projections.byMediaId[mediaId.toString()]?.serverFingerprintId?.let(::add)
                    }
                }
            }
            memberKeys.forEach { key -> clusterIdsByMemberKey[key]?.let(linked::addAll) }
            fingerprintKeys.forEach { key -> clusterIdsByMemberKey[key]?.let(linked::addAll) }
            if (linked.isNotEmpty()) {
                clustersByFingerprint[photo.fingerprintId] = linked
            }
        }
        return clustersByFingerprint
    }

    /**
     * Within each source, tags are collected before faces, and faces without a person id are
     * ignored.
     */
    private fun collectServerTags(
        sources: List<List<AlbumPhotoDto>>,
    ): MutableList<ServerPersonTag> {
        val serverTags = mutableListOf<ServerPersonTag>()
        val seenTags = mutableSetOf<String>()
        sources.forEach { source ->
            source.forEach { photo ->
                photo.personTags.forEach { tag ->
                    appendTag(tag.personId, tag.displayName, serverTags, seenTags)
                }
            }
            source.forEach { photo ->
                photo.photoFaces.forEach { face ->
                    val personId = face.personId ?: return@forEach
                    appendTag(personId, face.displayName.orEmpty(), serverTags, seenTags)
                }
            }
        }
        return serverTags
    }

    private fun appendTag(
        personId: String,
        displayName: String,
        serverTags: MutableList<ServerPersonTag>,
        seenTags: MutableSet<String>,
    ) {
        if (personId.isBlank()) return
        // Dedupes on person id plus normalized name, so one person seen under two names yields two
        // entries.
        val key = "$personId$FACE_SEP${PersonFilterName.normalize(displayName)}"
        if (!seenTags.add(key)) return
        serverTags.add(ServerPersonTag(personId = personId, displayName = displayName))
    }

    /**
     * Builds two reverse indexes over every cluster already linked to a fingerprint: server person
     * id to clusters, and normalized effective display name to clusters.
     */
    private suspend fun indexOptionsForServerTags(
        clustersByFingerprint: Map<String, Set<String>>,
        serverPersonIdByClusterId: Map<String, String>,
        database: SysaTraDatabase,
        clustersByServerPersonId: MutableMap<String, MutableSet<String>>,
        clustersByNormalizedName: MutableMap<String, MutableSet<String>>,
    ) {
        val clusterIds = clustersByFingerprint.values.flatten().toSet()
        // Skips the DAO call when no fingerprint has a cluster yet.
        if (clusterIds.isEmpty()) return
        val entitiesByClusterId = database.personClusterDao().getByIdsSafe(clusterIds.toList())
            .associateBy { it.clusterId }
        clustersByFingerprint.values.flatten()
            .forEach { clusterId ->
                serverPersonIdByClusterId[clusterId]?.let { serverPersonId ->
                    clustersByServerPersonId.getOrPut(serverPersonId) { mutableSetOf() }.add(clusterId)
                }
                PersonDisplayName.effective(entitiesByClusterId[clusterId]?.displayName)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { name ->
                        clustersByNormalizedName
                            .getOrPut(PersonFilterName.normalize(name)) { mutableSetOf() }
                            .add(clusterId)
                    }
            }
    }

    /**
     * First files clusters with a matching name under each tag's person id, then adds to every
     * photo the ids its tags and faces point at, directly, by server id and by name.
     */
    private fun linkServerTagsToFingerprints(
        physical: List<AlbumPhotoDto>,
        clustersByFingerprint: MutableMap<String, MutableSet<String>>,
        serverTags: List<ServerPersonTag>,
        clustersByServerPersonId: MutableMap<String, MutableSet<String>>,
        clustersByNormalizedName: Map<String, Set<String>>,
    ) {
        serverTags.forEach { tag ->
            val clusters = clustersByNormalizedName[PersonFilterName.normalize(tag.displayName)]
                ?: return@forEach
            // After this, a server person whose tag name equals a local cluster name resolves to
            // that cluster, even without a server link.
            clustersByServerPersonId.getOrPut(tag.personId) { mutableSetOf() }.addAll(clusters)
        }
        physical.forEach { photo ->
            val clusters = clustersByFingerprint.getOrPut(photo.fingerprintId) { mutableSetOf() }
            photo.personTags.forEach { tag ->
                clusters.add(tag.personId)
                clustersByServerPersonId[tag.personId]?.let(clusters::addAll)
                clustersByNormalizedName[PersonFilterName.normalize(tag.displayName)]
                    ?.let(clusters::addAll)
            }
            photo.photoFaces.forEach { face ->
                face.personId?.let { personId ->
                    clusters.add(personId)
                    clustersByServerPersonId[personId]?.let(clusters::addAll)
                }
                face.displayName?.takeIf { it.isNotBlank() }?.let { name ->
                    clustersByNormalizedName[PersonFilterName.normalize(name)]
                        ?.let(clusters::addAll)
                }
            }
        }
    }

    /**
     * Finds unnamed, visible clusters that PersonClusterCompanionIndex ties to each named cluster
     * in the album, keeping only companions with at least one face on a photo of this album.
     */
    private suspend fun buildCompanionClusters(
        database: SysaTraDatabase,
        clustersByFingerprint: Map<String, Set<String>>,
        mediaIdToClusters: Map<String, Set<String>>,
        identityKeys: Set<String>,
        projections: AlbumDetailProjectionMaps,
        hiddenClusterIds: Set<String> = emptySet(),
    ): Map<String, Set<String>> {
        // Inverts media-to-clusters into cluster-to-media ids; server fingerprint keys fail
        // toLongOrNull and are skipped.
        val faceToMediaIds = mutableMapOf<String, MutableSet<Long>>()
        mediaIdToClusters.forEach { (memberKey, clusterIds) ->
            val mediaId = memberKey.toLongOrNull() ?: return@forEach
            clusterIds.forEach { clusterId ->
                faceToMediaIds.getOrPut(clusterId) { mutableSetOf() }.add(mediaId)
            }
        }

        val visibleById = database.personClusterDao().getVisible().associateBy { it.clusterId }
        // Only visible, non-hidden clusters named per PersonDisplayName.isNamed can own
        // companions.
        val namedClusterIds = clustersByFingerprint.values.flatten().toSet()
            .filterNot { clusterId -> clusterId in hiddenClusterIds }
            .filter { clusterId ->
                PersonDisplayName.isNamed(visibleById[clusterId]?.displayName)
            }
        if (namedClusterIds.isEmpty()) return emptyMap()

        // Companions are computed over all visible clusters, not just those in the album, and then
        // narrowed per named cluster.
        val companions = PersonClusterCompanionIndex.cosineCompanionsByCluster(visibleById.values.toList())
        return buildMap {
            namedClusterIds.forEach { namedId ->
                val linked = companions[namedId].orEmpty()
                    .filter { cid -> cid !in hiddenClusterIds }
                    .filterNot { cid ->
                        PersonDisplayName.isNamed(visibleById[cid]?.displayName)
                    }
                    .filter { companionId ->
                        faceToMediaIds[companionId].orEmpty().any { mediaId ->
                            val key = mediaId.toString()
                            // A media id counts as in the album when it, or its server
                            // fingerprint, is one of the album's identity keys.
                            key in identityKeys ||
                                projections.byMediaId[key]?.serverFingerprintId in identityKeys
                        }
                    }
                    .toSet()
                if (linked.isNotEmpty()) put(namedId, linked)
            }
        }
    }

    /**
     * Adds each named cluster's companions next to it in every fingerprint's set; companions of
     * companions are not followed.
     */
    private fun applyCompanionLinks(
        clustersByFingerprint: MutableMap<String, MutableSet<String>>,
        companionIdsByNamedCluster: Map<String, Set<String>>,
    ) {
        if (companionIdsByNamedCluster.isEmpty()) return
        // toList snapshots the entries so values can be replaced while iterating.
        clustersByFingerprint.toList().forEach { (fingerprintId, clusterIds) ->
            val expanded = linkedSetOf<String>().apply {
                addAll(clusterIds)
                clusterIds.forEach { cid ->
                    companionIdsByNamedCluster[cid]?.let(::addAll)
                }
            }
            if (expanded.isNotEmpty()) {
                clustersByFingerprint[fingerprintId] = expanded
            }
        }
    }

    /**
     * Widens each selected id by the cluster to server links in both directions, by companions of
     * any named cluster tied to it, and by clusters sharing a name with any tag of the selected
     * server person. Example: link c1→s7 and tag (s7, "Ana"); selecting s7 yields s7, c1 and c1's
     * companions.
     */
    private fun expandSelectedPersonIds(
        selectedPersonIds: Collection<String>,
        index: ClusterIndex,
    ): Set<String> {
        val selected = mutableSetOf<String>()
        val serverIdByPersonId = index.serverPersonIdsByClusterId
        // Maps each normalized tag name of a linked server person to the clusters linked to that
        // person.
        val clusterIdsByNormalizedName = mutableMapOf<String, MutableSet<String>>()
        serverIdByPersonId.forEach { (clusterId, linkedServerId) ->
            index.serverTags
                .filter { it.personId == linkedServerId }
                .forEach { tag ->
                    clusterIdsByNormalizedName
                        .getOrPut(PersonFilterName.normalize(tag.displayName)) { mutableSetOf() }
                        .add(clusterId)
                }
        }
        selectedPersonIds.forEach { personId ->
            selected.add(personId)
            // Treats the selected id as a server person id and adds every cluster linked to it.
            selected.addAll(
                serverIdByPersonId.filterValues { it == personId }.keys,
            )
            // Treats the selected id as a cluster id and adds its linked server person id.
            serverIdByPersonId[personId]?.let(selected::add)
            index.companionIdsByNamedCluster.forEach { (namedClusterId, companions) ->
                val linksToSelected = namedClusterId == personId ||
                    serverIdByPersonId[namedClusterId] == personId
                if (!linksToSelected) return@forEach
                selected.add(namedClusterId)
                selected.addAll(companions)
            }
            index.serverTags
                .filter { it.personId == personId }
                .forEach { tag ->
                    clusterIdsByNormalizedName[PersonFilterName.normalize(tag.displayName)]
                        ?.let(selected::addAll)
                }
        }
        return selected
    }

    /**
     * Stable hash of the local filter inputs; member fingerprints are hashed independent of order.
     */
    fun localInputFingerprint(
        visibility: String?,
        canContribute: Boolean,
        usesServerPresentation: Boolean,
        memberFingerprints: Collection<String>,
        clusterCatalogStamp: String,
        photoFaceCount: Int,
    ): Int {
        var hash = 31 + (visibility ?: "").hashCode()
        hash = 31 * hash + canContribute.hashCode()
        hash = 31 * hash + usesServerPresentation.hashCode()
        // Sorting first makes the result independent of the order memberFingerprints arrives in.
        val sorted = memberFingerprints.toSortedSet()
        hash = 31 * hash + sorted.hashCode()
        hash = 31 * hash + clusterCatalogStamp.hashCode()
        hash = 31 * hash + photoFaceCount
        return hash
    }

    /**
     * Rows sorted by cluster id, one tab-separated line each, so any change in name, hidden flag
     * or face count changes the stamp, regardless of row order.
     */
    fun clusterCatalogStamp(rows: List<PersonClusterCatalogRow>): String =
        rows.asSequence()
            .sortedBy { it.clusterId }
            .joinToString("\n") { "${it.clusterId}\t${it.displayName.orEmpty()}\t${it.isHidden}\t${it.faceCount}" }

    /**
     * Seeds with the photo count and hashes sorted, deduplicated signal keys, so photo order does
     * not matter but adding a photo does.
     */
    fun serverTagFingerprint(photos: List<AlbumPhotoDto>): Int {
        val keys = linkedSetOf<String>()
        photos.forEach { photo -> collectPersonSignalKeys(photo, keys) }
        var hash = 31 + photos.size
        keys.sorted().forEach { key -> hash = 31 * hash + key.hashCode() }
        return hash
    }

    /**
     * Tag keys are added only for non-blank person ids; face keys are added for every face, with a
     * missing face id or person id left as an empty segment.
     */
    fun collectPersonSignalKeys(
        photo: AlbumPhotoDto,
        into: MutableSet<String>,
    ) {
        photo.personTags.forEach { tag ->
            if (tag.personId.isNotBlank()) into.add("$TAG_PREFIX${tag.personId}")
        }
        photo.photoFaces.forEach { face ->
            into.add("$FACE_PREFIX${face.faceId ?: ""}$FACE_SEP${face.personId ?: ""}")
        }
    }
}
