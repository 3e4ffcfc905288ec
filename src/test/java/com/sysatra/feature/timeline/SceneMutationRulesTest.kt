/*
 * Unit tests of scene editing plans, with no Android runner. SceneMutationCoordinator turns a
 * merge, a detach or a cover change into one plan. A plan holds snapshot mutations, a burst-index
 * patch, a structural grid delta and a decoration delta. The detach and cover-change plans are
 * built from BurstClusterMutator results. The last test hands a plan to SceneMutationExecutor,
 * which applies it to the photo list, the shown TimelineUiState and a materialized
 * SceneIndexStore.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How merging, detaching and re-covering scenes change the grid and the burst index. */
class SceneMutationRulesTest {
    /**
     * Builds a LocalAssetEntity whose time grows with the id, e.g. id 3 is taken at 3000 ms.
     */
    private fun member(id: Long, group: String?, representative: Boolean) =
        LocalAssetEntity(
            mediaId = id,
            uri = "content://media/$id",
            dateTakenMillis = 1_000L * id,
            burstGroupId = group,
            burstRepresentative = representative,
        )

    @Test
    fun mergeRewritesEveryMemberAndSwapsTheVisibleCell() {
        // Merges 5, 9 and 12 into group "g" with 12 as cover; 3 is visible but not part of the
        // merge.
        val plan = SceneMutationCoordinator.planMerge(
            finalGroupId = "g",
            chosenRepId = 12L,
            affectedMemberIds = listOf(5L, 9L, 12L),
            oldSourceGroupId = "old",
            visibleIdsInDisplay = setOf(3L, 5L, 9L),
        )

        // Of the rewritten members, only the chosen cover 12 is marked representative.
        assertEquals(listOf(12L), plan.snapshotMutations.filter { it.burstRepresentative }.map { it.id })
        assertTrue(plan.snapshotMutations.all { it.burstGroupId == "g" })
        // The source group "old" differs from "g", so it is dropped from the index.
        assertEquals(setOf("old"), plan.burstIndexPatch.removeGroupIds)
        assertEquals(mapOf("g" to listOf(5L, 9L, 12L)), plan.burstIndexPatch.updateGroups)
        // The first visible member gives its cell to the chosen cover; the other one folds away.
        assertEquals(listOf(StructuralDelta.RepSwap(5L, 12L)), plan.structural.repSwaps)
        // Visible 9 loses its cell, while 3 is untouched because it is not among the affected
        // members.
        assertEquals(setOf(9L), plan.structural.removedIds)
        assertFalse(plan.needsFullGridRecompute)
    }

    @Test
    fun mergeBackIntoTheSameGroupDeletesNothing() {
        // Positional: final group "g", cover 1, members 1 and 2, source group also "g", nothing
        // visible.
        val plan = SceneMutationCoordinator.planMerge("g", 1L, listOf(1L, 2L), "g", emptySet())

        assertTrue(plan.burstIndexPatch.removeGroupIds.isEmpty())
    }

    @Test
    fun detachingFromAPairDissolvesTheGroup() {
        val a = member(1, "g", representative = true)
        val b = member(2, "g", representative = false)
        // Non-null because a is a member of the listed group.
        val result = BurstClusterMutator.detachFromScene(a, listOf(a, b))!!

        // Once 1 leaves, 2 is left alone.
        assertEquals(2L, result.soloId)
        assertTrue(result.updatedEntities.all { it.burstGroupId == null })
        val plan = SceneMutationCoordinator.planDetach(result, "g", visibleIdsInDisplay = setOf(1L))
        assertEquals(setOf("g"), plan.burstIndexPatch.removeGroupIds)
        // Both former members get their own cells.
        assertEquals(setOf(1L, 2L), plan.structural.insertedIds)
    }

    @Test
    fun detachingTheCoverOfALargerGroupElectsANewCover() {
        val a = member(1, "g", representative = true)
        val b = member(2, "g", representative = false)
        val c = member(3, "g", representative = false)
        // Three members, so two remain after 1 leaves and the group survives.
        val result = BurstClusterMutator.detachFromScene(a, listOf(a, b, c))!!

        assertTrue(result.wasRepresentative)
        val newCover = result.newRepresentativeId!!
        // The test accepts either remaining member as the new cover.
        assertTrue(newCover in listOf(2L, 3L))
        val plan = SceneMutationCoordinator.planDetach(result, "g", visibleIdsInDisplay = setOf(1L))
        // The surviving group is rewritten with exactly the remaining ids.
        assertEquals(mapOf("g" to result.remainingMemberIds), plan.burstIndexPatch.updateGroups)
        assertEquals(listOf(StructuralDelta.RepSwap(1L, newCover)), plan.structural.repSwaps)
        // The detached photo is flagged userBurstDetached.
        assertTrue(result.updatedEntities.single { it.mediaId == 1L }.userBurstDetached)
    }

    @Test
    fun aDetachOutsideTheGroupIsRefused() {
        val outsider = member(9, "other", representative = true)

        // The outsider belongs to "other", not "g", so no detach result is returned.
        assertNull(BurstClusterMutator.detachFromScene(outsider, listOf(member(1, "g", true), member(2, "g", false))))
    }

    @Test
    fun changingTheCoverRedecoratesOldAndNewCovers() {
        // Built directly with no updated entities; the plan is derived from the ids alone.
        val result = BurstClusterMutator.RepChangeResult(
            oldRepresentativeId = 1L,
            newRepresentativeId = 2L,
            affectedIds = listOf(1L, 2L),
            updatedEntities = emptyList(),
        )

        // Group "g", members 1 and 2, with only 1 visible.
        val plan = SceneMutationCoordinator.planRepresentativeChange(result, "g", listOf(1L, 2L), setOf(1L))

        assertEquals(setOf(1L, 2L), plan.decoration.badgeUpdatedIds)
        assertEquals(listOf(StructuralDelta.RepSwap(1L, 2L)), plan.structural.repSwaps)
        // The new cover 2 gains the representative flag and the old cover 1 loses it.
        assertEquals(mapOf(2L to true, 1L to false), plan.snapshotMutations.associate { it.id to it.burstRepresentative })
    }

    @Test
    fun applyingAPlanPatchesTheIndexAndTheShownSections() {
        val photos = listOf(
            TimelinePhoto(1, "u1", 2_000L, null, 1, 1, burstGroupId = "g", isBurstRepresentative = true),
            TimelinePhoto(2, "u2", 1_000L, null, 1, 1, burstGroupId = "g", isBurstRepresentative = false),
        )
        // The index store is materialized from both members before the plan is applied.
        val store = SceneIndexStore().apply { materialize(photos) }
        // Only cover 1 is shown in the section, while the viewer holds both photos.
        val ui = TimelineUiState(sections = listOf(TimelineSection("day", listOf(photos[0]))), viewerPhotos = photos)
        val plan = SceneMutationCoordinator.planRepresentativeChange(
            BurstClusterMutator.RepChangeResult(1L, 2L, listOf(1L, 2L), emptyList()),
            "g",
            listOf(1L, 2L),
            setOf(1L),
        )

        val result = SceneMutationExecutor.execute(plan, photos, ui, store)

        // Photo 1's cell now shows photo 2.
        assertEquals(listOf(2L), result.patchedUiState!!.sections.single().photos.map { it.id })
        assertTrue(result.updatedPhotosById.getValue(2L).isBurstRepresentative)
        // A cover change leaves the chip counts as they were.
        assertEquals(FilterCountDelta.unchanged, result.filterCountDelta)
    }
}
