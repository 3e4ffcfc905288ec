/*
 * Builds the album detail grid's derived data from the album members' local asset projections:
 * server fingerprints by local id, burst groups with their members and representatives, and the
 * chapter entries left after user-hidden rows are removed. `compute` derives each `Output` field
 * from the same `Input.memberProjections` list, and each helper can also be called on its own.
 * `memberProjectionsFromLocalIds` builds that projection list from database rows.
 * `filterGridChapterEntries` is a separate later step that collapses presentation groups.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetGridProjection

/**
 * Computes the album detail grid snapshot: account fingerprints, burst groupings and
 * the visible chapter entries.
 */
object AlbumDetailGridSnapshotComputer {

    /**
     * `localAssetId` is the link to `MemberProjection.localIdentifier`, which supplies the entry's
     * hidden flag and its sort time; entries with a null id have neither.
     */
    data class PhotoEntry(
        val fingerprintId: String,
        val localAssetId: String?,
        val sortOrder: Long,
        val remoteThumbUrl: String?,
        val shareImageUrl: String?,
        val isPresentationRepresentative: Boolean,
        val presentationGroupId: Long? = null,
    )

    /** Local asset projection of an album member. */
    data class MemberProjection(
        val localIdentifier: String,
        val burstGroupId: String?,
        val burstRepresentative: Boolean,
        val takenAtMillis: Long?,
        val userHiddenAtMillis: Long?,
        val serverFingerprintId: String? = null,
    )

    data class Input(
        val userId: String?,
        val recordLocalIds: List<String>,
        val memberProjections: List<MemberProjection>,
        /** When true, [Output.visibleChapterEntriesPreRemoval] is computed. */
        val vceEligible: Boolean,
        /** Chapter rows before the user-hidden filter. */
        val chapterEntries: List<PhotoEntry>,
        val sortDescending: Boolean = true,
        /** Keep the chapter entry order as given (no re-sort). */
        val preserveChapterOrder: Boolean = false,
    )

    data class Output(
        val accountFpByLocalId: Map<String, String>,
        val burstMemberIdsByGroupId: Map<String, List<String>>,
        val burstRepresentativeIds: Map<String, String>,
        val burstGroupIdByLocalId: Map<String, String>,
        /** Non-null only when [Input.vceEligible] was true. */
        val visibleChapterEntriesPreRemoval: List<PhotoEntry>?,
    )

    /**
     * The chapter entries are only read when `vceEligible` is true; otherwise the output field is
     * null and the burst and fingerprint maps are still filled.
     */
    fun compute(input: Input): Output {
        val projections = input.memberProjections
        return Output(
            accountFpByLocalId = accountFingerprintMap(projections),
            burstMemberIdsByGroupId = burstMemberIdsByGroupId(projections),
            burstRepresentativeIds = resolvedBurstRepresentativeIds(projections),
            burstGroupIdByLocalId = localIdToBurstGroupId(burstMemberIdsByGroupId(projections)),
            visibleChapterEntriesPreRemoval = if (input.vceEligible) {
                computeVisibleChapterEntriesNoFilter(
                    entries = input.chapterEntries,
                    projections = projections,
                    sortDescending = input.sortDescending,
                    preserveOrder = input.preserveChapterOrder,
                )
            } else {
                null
            },
        )
    }

    /** Maps each local id to its non-blank server fingerprint id. */
    fun accountFingerprintMap(projections: List<MemberProjection>): Map<String, String> = buildMap {
        for (p in projections) {
            // A null or blank fingerprint skips the member, and a repeated local id keeps the
            // fingerprint from its last projection.
            val fp = p.serverFingerprintId?.takeIf { it.isNotBlank() } ?: continue
            put(p.localIdentifier, fp)
        }
    }

    /** Member local ids per non-blank burst group, de-duplicated and ordered by taken time. */
    fun burstMemberIdsByGroupId(projections: List<MemberProjection>): Map<String, List<String>> {
        // `seenByGroup` removes repeated local ids within one group, and the linked map keeps
        // groups in the order they first appear.
        val seenByGroup = mutableMapOf<String, MutableSet<String>>()
        val membersByGroup = linkedMapOf<String, MutableList<MemberProjection>>()
        for (p in projections) {
            val gid = p.burstGroupId?.takeIf { it.isNotBlank() } ?: continue
            val seen = seenByGroup.getOrPut(gid) { mutableSetOf() }
            // When the same local id appears twice in a group, only its first projection is kept.
            if (seen.add(p.localIdentifier)) {
                membersByGroup.getOrPut(gid) { mutableListOf() } += p
            }
        }
        // The sort is stable, and a null taken time counts as `Long.MIN_VALUE`, so members with
        // taken times null, 5 and 3 come out in the order null, 3, 5.
        return membersByGroup.mapValues { (_, rows) ->
            rows.sortedBy { it.takenAtMillis ?: Long.MIN_VALUE }.map { it.localIdentifier }
        }
    }

    /**
     * Active burst representatives for the detail grid.
     * Primary: the first member flagged as burst representative per burstGroupId.
     * Fallback: the first member in the group.
     */
    fun resolvedBurstRepresentativeIds(projections: List<MemberProjection>): Map<String, String> = buildMap {
        // The first pass records only the first flagged member of each group, so a later flagged
        // member of that group is ignored.
        for (p in projections) {
            val gid = p.burstGroupId?.takeIf { it.isNotBlank() } ?: continue
            if (p.burstRepresentative && gid !in this) {
                put(gid, p.localIdentifier)
            }
        }
        // The fallback pass fills only groups without a flagged member. It takes the first member
        // in input order, not the earliest taken time, so group members B(time 9) then A(time 1)
        // yield B.
        for (p in projections) {
            val gid = p.burstGroupId?.takeIf { it.isNotBlank() } ?: continue
            if (gid !in this) {
                put(gid, p.localIdentifier)
            }
        }
    }

    /** Inverse of burstMemberIdsByGroupId for multi-group filter. */
    fun localIdToBurstGroupId(burstMemberIdsByGroupId: Map<String, List<String>>): Map<String, String> =
        HashMap<String, String>().apply {
            // A local id listed under two groups maps to whichever group the map iterates last.
            for ((gid, localIds) in burstMemberIdsByGroupId) {
                localIds.forEach { id -> put(id, gid) }
            }
        }

    /**
     * Drops user-hidden entries, then sorts by taken time and fingerprint id
     * unless [preserveOrder] is set.
     */
    fun computeVisibleChapterEntriesNoFilter(
        entries: List<PhotoEntry>,
        projections: List<MemberProjection>,
        sortDescending: Boolean,
        preserveOrder: Boolean = false,
    ): List<PhotoEntry> {
        // If a local id occurs twice in the projections, the last projection decides its hidden
        // state and sort time.
        val byLocalId = projections.associateBy { it.localIdentifier }
        val withoutUserHidden = entries.filter { entry ->
            val mid = entry.localAssetId
            // An entry is kept when it has no local id or its id has no projection; only a
            // matching projection with a non-null `userHiddenAtMillis` removes it.
            if (mid == null) true else byLocalId[mid]?.userHiddenAtMillis == null
        }
        if (preserveOrder) return withoutUserHidden
        // In descending order a missing taken time counts as `Long.MIN_VALUE`, so undated entries
        // end up last. Equal times fall back to the fingerprint id, also descending.
        if (sortDescending) {
            return withoutUserHidden.sortedWith(
                compareByDescending<PhotoEntry> { entry ->
                    entry.localAssetId?.let { byLocalId[it] }?.takenAtMillis ?: Long.MIN_VALUE
                }.thenByDescending { it.fingerprintId },
            )
        }
        // In ascending order a missing time counts as `Long.MAX_VALUE`, so undated entries again
        // end up last rather than first.
        return withoutUserHidden.sortedWith(
            compareBy<PhotoEntry> { entry ->
                entry.localAssetId?.let { byLocalId[it] }?.takenAtMillis ?: Long.MAX_VALUE
            }.thenBy { it.fingerprintId },
        )
    }

    /** Builds member projections for the given local ids; ids missing from [byMediaId] are skipped. */
    fun memberProjectionsFromLocalIds(
        recordLocalIds: List<String>,
        byMediaId: Map<String, LocalAssetGridProjection>,
    ): List<MemberProjection> =
        recordLocalIds.mapNotNull { id ->
            val proj = byMediaId[id] ?: return@mapNotNull null
            MemberProjection(
                localIdentifier = id,
                burstGroupId = proj.burstGroupId,
                burstRepresentative = proj.burstRepresentative,
                takenAtMillis = proj.dateTakenMillis,
                userHiddenAtMillis = proj.userHiddenAtMillis,
                serverFingerprintId = proj.serverFingerprintId,
            )
        }

    /** Filter grid entries by presentation collapse. */
    fun filterGridChapterEntries(
        entries: List<PhotoEntry>,
        usesServerPresentationMetadata: Boolean,
    ): List<PhotoEntry> =
        if (usesServerPresentationMetadata) {
            // Without server presentation metadata every entry is kept, including
            // non-representative group members.
            entries.filterNot(::isPresentationHiddenInGrid)
        } else {
            entries
        }

    private fun isPresentationHiddenInGrid(entry: PhotoEntry): Boolean {
        val groupId = entry.presentationGroupId
        return when {
            // Only a positive group id can hide an entry. For example, group 7 with representative
            // false is hidden, while group 0 or null is always shown.
            groupId == null -> false
            groupId <= 0L -> false
            else -> !entry.isPresentationRepresentative
        }
    }
}
