package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity

/**
 * Pure-logic mutator for burst cluster edits.
 *
 * All database updates are computed here as pure functions on lists of [LocalAssetEntity].
 * No database access — the caller writes the results.
 */
object BurstClusterMutator {

    // -----------------------------------------------------------------------
    // Merge
    // -----------------------------------------------------------------------

    data class MergeSnapshot(
        val entries: List<Entry>,
        val targetGroupId: String,
        val resultingMemberCount: Int,
        val updatedEntities: List<LocalAssetEntity>
    ) {
        data class Entry(
            val mediaId: Long,
            val oldBurstGroupId: String?,
            val oldBurstRepresentative: Boolean,
            val oldUserBurstRepresentativeOverride: Boolean,
            val oldUserBurstDetached: Boolean
        )
    }

    /**
     * Merge [source] into the target cluster.
     * - If target has a group: source joins it.
     * - If target is solo and source has a group: target joins source's group.
     * - If both are solo: create a new group.
     * - Returns null if source and target are the same photo, or they share the same group.
     *
     * [sourceGroupMembers] and [targetGroupMembers] are the current members of the source's
     * and the target's groups.
     */
    fun mergePhotos(
        source: LocalAssetEntity,
        target: LocalAssetEntity,
        sourceGroupMembers: List<LocalAssetEntity> = emptyList(),
        targetGroupMembers: List<LocalAssetEntity> = emptyList()
    ): MergeSnapshot? {
        if (source.mediaId == target.mediaId) return null
        // Two solo photos have null groups and must fall through to the new-group branch, so only
        // a shared non-null group counts as already merged.
        if (source.burstGroupId != null &&
            source.burstGroupId == target.burstGroupId) return null

        val sourceGroupId = source.burstGroupId
        val targetGroupId = target.burstGroupId

        val (groupId, members) = when {
            // Two solo photos get a fresh id built from the target. For example, dateTakenMillis
            // 1700000000000 and mediaId 123456789012 give "merged-1700000000000-12345678".
            sourceGroupId == null && targetGroupId == null ->
                "merged-${target.dateTakenMillis}-${target.mediaId.toString().take(8)}" to listOf(source, target)

            // target itself is updated only if targetGroupMembers contains it. Otherwise no
            // returned entity carries the representative flag.
            sourceGroupId == null && targetGroupId != null ->
                targetGroupId to (listOf(source) + targetGroupMembers)

            sourceGroupId != null && targetGroupId == null ->
                sourceGroupId to (sourceGroupMembers + target)

            // both in different groups
            else ->
                targetGroupId!! to (sourceGroupMembers + targetGroupMembers)
        }

        // Deduplicate (in case source/target already in members)
        val uniqueMembers = members.distinctBy { it.mediaId }
        val oldTargetRepId = target.mediaId
        // Captured from the unmodified members so the caller can restore group, representative and
        // user flags.
        val newEntries = uniqueMembers.map {
            MergeSnapshot.Entry(
                mediaId = it.mediaId,
                oldBurstGroupId = it.burstGroupId,
                oldBurstRepresentative = it.burstRepresentative,
                oldUserBurstRepresentativeOverride = it.userBurstRepresentativeOverride,
                oldUserBurstDetached = it.userBurstDetached
            )
        }

        val entitiesById = uniqueMembers.associateBy { it.mediaId }.toMutableMap()
        for (m in uniqueMembers) {
            val isTarget = m.mediaId == oldTargetRepId
            // Every member, old target-group members included, ends with userBurstDetached false
            // and userBurstRepresentativeOverride true. Only the photo whose id equals
            // target.mediaId is flagged representative, even if another member led the target's
            // group before.
            entitiesById[m.mediaId] = m.copy(
                burstGroupId = groupId,
                burstRepresentative = isTarget,
                userBurstDetached = if (m.userBurstDetached) false else m.userBurstDetached,
                userBurstRepresentativeOverride = true
            )
        }

        return MergeSnapshot(
            entries = newEntries,
            targetGroupId = groupId,
            resultingMemberCount = uniqueMembers.size,
            updatedEntities = entitiesById.values.toList()
        )
    }

    // -----------------------------------------------------------------------
    // Unmerge — detach a photo from its group
    // -----------------------------------------------------------------------

    /**
     * Result of detaching a photo from its scene group.
     *
     * @property detachedId The photo that was removed.
     * @property soloId Non-null if a lone remaining member was cleared.
     * @property newRepresentativeId Non-null if a new representative was elected.
     * @property affectedIds All photo ids of the group before the detach.
     * @property remainingMemberIds IDs of photos still in the group (>= 2 only).
     * @property remainingRepresentativeId The group's representative id after detach, null if the group dissolved.
     * @property wasRepresentative Whether the detached photo was the representative.
     * @property viewerStayId The id the viewer should stay on when multiple members remain: the remaining
     *     representative if the detached photo was the representative, otherwise the nearest remaining
     *     timeline neighbor. Null otherwise.
     */
    data class DetachResult(
        val detachedId: Long,
        val soloId: Long?,
        val newRepresentativeId: Long?,
        val affectedIds: List<Long>,
        val remainingMemberIds: List<Long>,
        val remainingRepresentativeId: Long?,
        val wasRepresentative: Boolean,
        val viewerStayId: Long?,
        val updatedEntities: List<LocalAssetEntity>
    )

    fun detachFromScene(
        member: LocalAssetEntity,
        groupMembers: List<LocalAssetEntity>
    ): DetachResult? {
        if (groupMembers.none { it.mediaId == member.mediaId }) return null

        val memberId = member.mediaId
        val wasRepresentative = member.burstRepresentative
        val remaining = groupMembers.filter { it.mediaId != memberId }

        /**
         * Seeded with every member, so unchanged members are also returned in updatedEntities.
         */
        val entitiesById = groupMembers.associateBy { it.mediaId }.toMutableMap()

        // Case 1: only 1 would remain → dissolve entire group
        var soloId: Long? = null
        var newRepresentativeId: Long? = null
        /**
         * The survivor loses its group and representative flag, but only the detached photo is
         * marked userBurstDetached. Its override flag is left as it was.
         */
        if (remaining.size == 1) {
            val survivor = remaining.first()
            soloId = survivor.mediaId
            entitiesById[memberId] = member.copy(
                burstGroupId = null, burstRepresentative = false, userBurstDetached = true
            )
            entitiesById[survivor.mediaId] = survivor.copy(
                burstGroupId = null, burstRepresentative = false
            )
        }
        // Case 2+: representative was removed → elect new leader
        else if (remaining.size >= 2 && wasRepresentative) {
            // remaining has at least two members here, so newRep is never null. Ties on the
            // earliest date go to the first in list order.
            val newRep = electBestRepresentative(remaining)
            newRepresentativeId = newRep?.mediaId
            entitiesById[memberId] = member.copy(
                burstGroupId = null, burstRepresentative = false, userBurstDetached = true
            )
            if (newRep != null) {
                for (m in groupMembers) {
                    val isNewRep = m.mediaId == newRep.mediaId
                    // Reads the map first, so the detached member keeps its cleared group and
                    // detached flag. It still gets burstRepresentative false and the override flag
                    // like every other member.
                    entitiesById[m.mediaId] = (entitiesById[m.mediaId] ?: m).copy(
                        burstRepresentative = isNewRep,
                        userBurstRepresentativeOverride = true
                    )
                }
            }
        }
        // Otherwise: mark the detached photo only
        else {
            entitiesById[memberId] = member.copy(
                burstGroupId = null, burstRepresentative = false, userBurstDetached = true
            )
        }

        val remainingRepresentativeId = when {
            // Group dissolved — no representative
            remaining.size < 2 -> null
            // Leader changed — new leader is the winner
            newRepresentativeId != null -> newRepresentativeId
            // Current representative still leads, or the first remaining member
            else -> (remaining.firstOrNull { it.burstRepresentative } ?: remaining.first()).mediaId
        }

        // Determine which id the viewer should stay on after the detach
        val viewerStayId = when {
            // Group dissolves → lone member handles itself
            remaining.size < 2 -> null
            // Non-leader removed → nearest remaining neighbor in timeline order, later ones first
            !wasRepresentative -> {
                val remainingIds = remaining.map { it.mediaId }.toSet()
                // sortedBy is stable, so members with equal dateTakenMillis keep their input
                // order. For dates A=1, B=2, C=3: detaching B stays on C, and detaching C stays on
                // B.
                val orderedIds = groupMembers.sortedBy { it.dateTakenMillis }.map { it.mediaId }
                val index = orderedIds.indexOf(memberId)
                val next = orderedIds.drop(index + 1).firstOrNull { it in remainingIds }
                val previous = orderedIds.take(index).lastOrNull { it in remainingIds }
                next ?: previous ?: remaining.first().mediaId
            }
            // Leader removed → stay on the remaining representative
            else -> remainingRepresentativeId
        }

        return DetachResult(
            detachedId = memberId,
            soloId = soloId,
            newRepresentativeId = newRepresentativeId,
            affectedIds = groupMembers.map { it.mediaId },
            remainingMemberIds = if (remaining.size >= 2) remaining.map { it.mediaId } else emptyList(),
            remainingRepresentativeId = remainingRepresentativeId,
            wasRepresentative = wasRepresentative,
            viewerStayId = viewerStayId,
            updatedEntities = entitiesById.values.toList()
        )
    }

    // -----------------------------------------------------------------------
    // Representative election
    // -----------------------------------------------------------------------

    /**
     * Auto-elect the best representative from the given members.
     * Rule: earliest dateTakenMillis wins.
     */
    fun electBestRepresentative(members: List<LocalAssetEntity>): LocalAssetEntity? {
        // minByOrNull returns the first member with the minimum date, and null for an empty list.
        return members.minByOrNull { it.dateTakenMillis }
    }

    // -----------------------------------------------------------------------
    // Representative change
    // -----------------------------------------------------------------------

    data class RepChangeResult(
        val oldRepresentativeId: Long?,
        val newRepresentativeId: Long,
        val affectedIds: List<Long>,
        val updatedEntities: List<LocalAssetEntity>
    )

    /**
     * Move the representative flag to [newRepresentativeId].
     * Clears it from the previous rep, sets it on the new one.
     */
    fun changeBurstRepresentative(
        members: List<LocalAssetEntity>,
        newRepresentativeId: Long
    ): RepChangeResult? {
        if (members.none { it.mediaId == newRepresentativeId }) return null

        /**
         * Null when no member is flagged, so the no-op check below cannot match and the call
         * proceeds.
         */
        val oldRepId = members.firstOrNull { it.burstRepresentative }?.mediaId
        if (oldRepId == newRepresentativeId) return null   // already the rep — no-op

        /**
         * Every member is rewritten with the override flag, not just the old and new
         * representatives. Any extra flagged members are cleared.
         */
        val updated = members.map {
            it.copy(
                burstRepresentative = it.mediaId == newRepresentativeId,
                userBurstRepresentativeOverride = true
            )
        }

        return RepChangeResult(
            oldRepresentativeId = oldRepId,
            newRepresentativeId = newRepresentativeId,
            affectedIds = members.map { it.mediaId },
            updatedEntities = updated
        )
    }

    // -----------------------------------------------------------------------
    // Duplicate group mutator
    // -----------------------------------------------------------------------

    /**
     * Pure mutator: dissolve one member from a duplicate group.
     */
    fun dissolveFromDuplicateGroup(
        member: LocalAssetEntity,
        groupMembers: List<LocalAssetEntity>
    ): DuplicateDissolveResult? {
        // A group of fewer than two is not a group, so there is nothing to dissolve.
        if (groupMembers.size < 2) return null
        if (groupMembers.none { it.mediaId == member.mediaId }) return null

        val memberId = member.mediaId
        val wasRep = member.duplicateRepresentative
        val remaining = groupMembers.filter { it.mediaId != memberId }
        // Taken before any change, so it records the group state prior to the dissolve.
        val snapshot = groupMembers.map {
            DuplicateMemberSnapshot(
                it.mediaId,
                it.duplicateGroupId,
                it.duplicateRepresentative
            )
        }

        val entitiesById = groupMembers.associateBy { it.mediaId }.toMutableMap()

        // Dissolve the removed member
        entitiesById[memberId] = member.copy(
            duplicateGroupId = null,
            duplicateRepresentative = false
        )

        // Remaining-count < 2 → dissolve entire group
        if (remaining.size < 2) {
            // Here exactly one member remains, because the group had at least two.
            for (m in remaining) {
                entitiesById[m.mediaId] = m.copy(
                    duplicateGroupId = null,
                    duplicateRepresentative = false
                )
            }
        }
        // Remaining-count >= 2 and wasRep → promote lowest mediaId
        else if (wasRep) {
            // The lowest mediaId becomes representative, and every other remaining member is
            // cleared.
            val newRep = remaining.minByOrNull { it.mediaId }?.mediaId
                ?: remaining.first().mediaId
            for (m in remaining) {
                entitiesById[m.mediaId] = m.copy(
                    duplicateRepresentative = m.mediaId == newRep
                )
            }
        }
        // Remaining-count >= 2 and !wasRep → keep existing representative

        return DuplicateDissolveResult(
            memberId,
            remaining.map { it.mediaId }.sorted(),
            snapshot,
            entitiesById.values.toList()
        )
    }

    /**
     * Pure mutator: change duplicate group representative.
     * Without a flagged representative, the member with the lowest mediaId counts as the old one.
     */
    fun changeDuplicateRepresentative(
        members: List<LocalAssetEntity>,
        newRepresentativeId: Long
    ): RepChangeResult? {
        if (members.none { it.mediaId == newRepresentativeId }) return null

        // With no flagged member, the lowest mediaId counts as the old representative. So for
        // members 5 and 9 with none flagged, asking for 5 returns null and nothing is written.
        val oldRepId = members.firstOrNull { it.duplicateRepresentative }?.mediaId
            ?: members.minByOrNull { it.mediaId }?.mediaId
        if (oldRepId == newRepresentativeId) return null

        val updated = members.map {
            it.copy(duplicateRepresentative = it.mediaId == newRepresentativeId)
        }

        return RepChangeResult(
            oldRepresentativeId = oldRepId,
            newRepresentativeId = newRepresentativeId,
            affectedIds = members.map { it.mediaId },
            updatedEntities = updated
        )
    }
}
