/*
 * Turns the result of a burst-group edit (merge, detach, representative change, or undo of a
 * merge) into a SceneMutationPlan without applying anything. Each plan method builds four parts:
 * per-photo snapshot mutations (group id and representative flag), a burst-index patch of groups
 * to remove or rewrite, a structural delta of grid ids to insert, remove or swap, and a set of ids
 * whose badges need refreshing. Visibility checks use the caller's set of ids currently on screen,
 * so the deltas describe changes against the grid as it stands before the edit. Only the undo plan
 * asks for a full grid recompute.
 */
package com.sysatra.feature.timeline

/**
 * Pure planner for scene mutations. Consumes low-level results from
 * [BurstClusterMutator] and emits a [SceneMutationPlan]. Does NOT touch
 * repositories, viewer, or runtime access.
 */
object SceneMutationCoordinator {

    fun planMerge(
        finalGroupId: String,
        chosenRepId: Long,
        affectedMemberIds: List<Long>,
        oldSourceGroupId: String?,
        visibleIdsInDisplay: Set<Long>
    ): SceneMutationPlan {
        // Every affected member is moved into finalGroupId and only chosenRepId is flagged; if
        // chosenRepId is not in the list, no member ends up flagged as representative.
        val snapshotMutations = affectedMemberIds.map { id ->
            SceneSnapshotMutation(
                id = id,
                burstGroupId = finalGroupId,
                burstRepresentative = id == chosenRepId
            )
        }

        val setIds = mutableSetOf<String>().apply {
            // A null old group, or one equal to finalGroupId, leaves the remove set empty, so the
            // patch only rewrites finalGroupId with the merged member list.
            if (oldSourceGroupId != null && oldSourceGroupId != finalGroupId) {
                add(oldSourceGroupId)
            }
        }
        val indexPatch = BurstGroupIndexPatch(
            removeGroupIds = setIds,
            updateGroups = mapOf(finalGroupId to affectedMemberIds)
        )

        val affectedSet = affectedMemberIds.toSet()
        val structuralDelta = structuralDeltaForRepConsolidation(
            visibleIdsBefore = visibleIdsInDisplay,
            chosenRepId = chosenRepId,
            affectedIds = affectedSet
        )

        // The new representative always gets a badge refresh, plus each merged member that is
        // currently visible.
        val decoration = DecorationDelta(
            badgeUpdatedIds = decorationIdsForBurstChange(chosenRepId, affectedSet, visibleIdsInDisplay)
        )

        return SceneMutationPlan(
            snapshotMutations = snapshotMutations,
            burstIndexPatch = indexPatch,
            structural = structuralDelta,
            decoration = decoration,
            affectedIds = affectedMemberIds,
            needsFullGridRecompute = false
        )
    }

    fun planDetach(
        result: BurstClusterMutator.DetachResult,
        groupId: String,
        visibleIdsInDisplay: Set<Long>
    ): SceneMutationPlan {
        val snapshotMutations = mutableListOf<SceneSnapshotMutation>()
        // The detached photo and any soloId photo become ungrouped non-representatives, and a
        // newly chosen representative is flagged inside groupId.
        snapshotMutations.add(SceneSnapshotMutation(result.detachedId, null, false))
        result.soloId?.let { snapshotMutations.add(SceneSnapshotMutation(it, null, false)) }
        result.newRepresentativeId?.let { snapshotMutations.add(SceneSnapshotMutation(it, groupId, true)) }

        // A group needs at least two members to stay in the index; with one or zero remaining it
        // is removed, which is why a leftover soloId is ungrouped above.
        val indexPatch = if (result.remainingMemberIds.size >= 2) {
            BurstGroupIndexPatch(updateGroups = mapOf(groupId to result.remainingMemberIds))
        } else {
            BurstGroupIndexPatch(removeGroupIds = setOf(groupId))
        }

        val repSwaps = mutableListOf<StructuralDelta.RepSwap>()
        // A swap is emitted only when the detached photo was the visible representative, so its
        // grid cell hands over to the successor instead of leaving a gap.
        if (result.wasRepresentative && result.newRepresentativeId != null) {
            if (visibleIdsInDisplay.contains(result.detachedId)) {
                repSwaps += StructuralDelta.RepSwap(result.detachedId, result.newRepresentativeId)
            }
        }

        // Both the detached photo and any solo leftover become standalone grid entries and are
        // inserted.
        val structuralDelta = StructuralDelta(
            insertedIds = buildSet {
                add(result.detachedId)
                result.soloId?.let { add(it) }
            },
            repSwaps = repSwaps
        )

        val decoration = DecorationDelta(
            badgeUpdatedIds = buildSet {
                result.remainingRepresentativeId?.let { add(it) }
                // Refresh the remaining representative's badge and every affected id that is on
                // screen.
                addAll(result.affectedIds.intersect(visibleIdsInDisplay))
            }
        )

        return SceneMutationPlan(
            snapshotMutations = snapshotMutations,
            burstIndexPatch = indexPatch,
            structural = structuralDelta,
            decoration = decoration,
            affectedIds = result.affectedIds,
            needsFullGridRecompute = false
        )
    }

    fun planRepresentativeChange(
        result: BurstClusterMutator.RepChangeResult,
        groupId: String,
        memberIds: List<Long>,
        visibleIdsInDisplay: Set<Long>
    ): SceneMutationPlan {
        // All listed members are rewritten, so memberIds must contain the whole group; only
        // newRepresentativeId keeps the flag.
        val snapshotMutations = memberIds.map { id ->
            SceneSnapshotMutation(
                id = id,
                burstGroupId = groupId,
                burstRepresentative = id == result.newRepresentativeId
            )
        }

        val indexPatch = BurstGroupIndexPatch(
            updateGroups = mapOf(groupId to memberIds)
        )

        val repSwaps = mutableListOf<StructuralDelta.RepSwap>()
        // Without a visible old representative there is no cell to swap, and the structural delta
        // stays empty.
        if (result.oldRepresentativeId != null && visibleIdsInDisplay.contains(result.oldRepresentativeId)) {
            repSwaps += StructuralDelta.RepSwap(result.oldRepresentativeId, result.newRepresentativeId)
        }

        val structuralDelta = StructuralDelta(
            repSwaps = repSwaps
        )

        val decoration = DecorationDelta(
            badgeUpdatedIds = buildSet {
                add(result.newRepresentativeId)
                result.oldRepresentativeId?.let { add(it) }
            }
        )

        return SceneMutationPlan(
            snapshotMutations = snapshotMutations,
            burstIndexPatch = indexPatch,
            structural = structuralDelta,
            decoration = decoration,
            affectedIds = result.affectedIds,
            needsFullGridRecompute = false
        )
    }

    fun planUndoMerge(
        snapshot: BurstClusterMutator.MergeSnapshot,
        recordsById: Map<Long, Pair<String?, Boolean>>
    ): SceneMutationPlan {
        // Each snapshot entry gets back its pre-merge group id and representative flag.
        val snapshotMutations = snapshot.entries.map { entry ->
            SceneSnapshotMutation(
                id = entry.mediaId,
                burstGroupId = entry.oldBurstGroupId,
                burstRepresentative = entry.oldBurstRepresentative
            )
        }

        val indexPatch = BurstGroupIndexPatch(
            removeGroupIds = setOf(snapshot.targetGroupId)
        )

        // Regroups the supplied records by their restored group id, skipping null or empty ids and
        // keeping only groups with two or more members; e.g. {1:("a",true), 2:("a",false),
        // 3:("b",true), 4:(null,false)} yields {"a":[1,2]}.
        val restored = recordsById.entries
            .mapNotNull { (id, pair) ->
                val gid = pair.first?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                gid to id
            }
            .groupBy({ it.first }, { it.second })
            .filter { (_, ids) -> ids.size >= 2 }
            .mapValues { it.value.toList() }

        // The copy keeps targetGroupId in removeGroupIds while adding the restored groups as
        // updates.
        val indexPatchFull = indexPatch.copy(updateGroups = restored)

        val affectedMediaIds = snapshot.entries.map { it.mediaId }
        val repElevations = snapshot.entries.filter { it.oldBurstRepresentative }.map { it.mediaId }

        val decoration = DecorationDelta(
            badgeUpdatedIds = (affectedMediaIds + repElevations).toSet()
        )

        // No structural delta is built, and needsFullGridRecompute is set so the executor skips
        // grid patching and refreshes instead.
        return SceneMutationPlan(
            snapshotMutations = snapshotMutations,
            burstIndexPatch = indexPatchFull,
            structural = StructuralDelta(),
            decoration = decoration,
            affectedIds = affectedMediaIds,
            needsFullGridRecompute = true
        )
    }

    fun applyBurstIndexPatch(patch: BurstGroupIndexPatch, index: BurstGroupIndex): BurstGroupIndex =
        index.apply(patch)

    /**
     * Collapses the visible merged members into one cell. Example: visible {1,2,5}, affected
     * {1,2,3}, chosen 3 gives consolidateTo {1,2}, a swap 1→3 and removed {2}; with chosen 1
     * instead, consolidateTo is {2}, there is no swap and 2 is removed.
     */
    private fun structuralDeltaForRepConsolidation(
        visibleIdsBefore: Set<Long>,
        chosenRepId: Long,
        affectedIds: Set<Long>
    ): StructuralDelta {
        val consolidateTo = visibleIdsBefore
            .filter { it in affectedIds && it != chosenRepId }
            .toSet()

        val repSwaps = mutableListOf<StructuralDelta.RepSwap>()
        // Since consolidateTo never contains chosenRepId, the all{} test is false for a non-empty
        // set, so this branch runs when another merged member is visible but the chosen one is
        // not.
        if (consolidateTo.isNotEmpty() &&
            !(consolidateTo.all { it == chosenRepId } || visibleIdsBefore.contains(chosenRepId))
        ) {
            // Picks the first id in visibleIdsBefore's iteration order to turn into the chosen
            // representative's cell.
            val oldRep = consolidateTo.firstOrNull { visibleIdsBefore.contains(it) }
            if (oldRep != null) {
                repSwaps += StructuralDelta.RepSwap(oldRep, chosenRepId)
            }
        } else if (consolidateTo.isNotEmpty() && visibleIdsBefore.contains(chosenRepId)) {
            // chosen rep already visible — no swap
        } else if (consolidateTo.isEmpty() || !visibleIdsBefore.contains(chosenRepId)) {
            val oldRep = consolidateTo.firstOrNull()
            if (oldRep != null) {
                repSwaps += StructuralDelta.RepSwap(oldRep, chosenRepId)
            }
        }

        // The swapped id keeps its cell and is excluded from removal; every other visible merged
        // member is removed.
        return StructuralDelta(
            removedIds = consolidateTo - repSwaps.map { it.oldId }.toSet(),
            repSwaps = repSwaps
        )
    }

    private fun decorationIdsForBurstChange(
        chosenRepId: Long,
        affectedIds: Set<Long>,
        visibleIdsBefore: Set<Long>
    ): Set<Long> = buildSet {
        add(chosenRepId)
        addAll(affectedIds.intersect(visibleIdsBefore))
    }
}
