/*
 * Builds TimelinePhoto values through one helper and checks the pure planning rules of the
 * duplicate and screenshot clean-ups. A duplicate plan keeps one photo per group and lists the
 * others as deletable, choosing the keeper by pixel size, representative flag and album
 * membership, and skipping hidden copies and lone members. removingDeletable shrinks a plan after
 * deletes fail. The screenshot source offers only plain screen captures, and the session walks
 * them in batches, tracking what is deselected and what is deleted.
 */
package com.sysatra.feature.timeline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which photos the duplicate and screenshot clean-ups keep, offer and delete. */
class CleanUpSelectionRulesTest {
    /**
     * The local id is the numeric id as a string, and the taken date grows with the id.
     */
    private fun photo(
        id: Long,
        group: String? = null,
        width: Int = 1000,
        height: Int = 1000,
        representative: Boolean = false,
    ) = TimelinePhoto(
        id = id,
        uri = "content://media/$id",
        dateTakenMillis = 1_700_000_000_000L + id,
        displayName = null,
        width = width,
        height = height,
        duplicateGroupId = group,
        isDuplicateRepresentative = representative,
    )

    @Test
    fun duplicatePlanKeepsTheLargestCopyAndDeletesTheRest() {
        // Photo 2 has 4000×3000 = 12M pixels against 1M for the others, so it is the keeper; 1 and
        // 3 keep their input order as deletable.
        val plan = DuplicateCleanSource.plan(
            listOf(photo(1, "g"), photo(2, "g", width = 4000, height = 3000), photo(3, "g")),
            preferredKeeperByCanonicalGroupId = emptyMap(),
        )

        assertEquals(mapOf("g" to "2"), plan.keeperByGroup)
        assertEquals(listOf("1", "3"), plan.deletableMembers.map { it.localId })
    }

    @Test
    fun duplicatePlanPrefersTheRepresentativeAndAlbumMembers() {
        val photos = listOf(photo(1, "g", width = 4000), photo(2, "g", representative = true), photo(3, "g"))

        // Without album data, the representative wins over the wider 4000×1000 copy.
        assertEquals("2", DuplicateCleanSource.plan(photos).keeperByGroup["g"])
        // A copy that sits in an album outranks the representative, since deleting it would
        // empty the album slot.
        assertEquals("3", DuplicateCleanSource.plan(photos, albumMemberLocalIds = setOf("3")).keeperByGroup["g"])
    }

    @Test
    fun duplicatePlanSkipsHiddenCopiesAndLoneMembers() {
        val hidden = photo(2, "g").copy(userHiddenAtMillis = 5L)
        // Hiding photo 2 leaves group g with one visible member, photo 3 is alone in "solo", and
        // photo 4 has no group, so no group has two copies.
        val plan = DuplicateCleanSource.plan(listOf(photo(1, "g"), hidden, photo(3, "solo"), photo(4)))

        assertTrue(plan.keeperByGroup.isEmpty())
        assertEquals(0, plan.deletableCount)
    }

    @Test
    fun failedDeletesShrinkThePlanAndDropEmptiedGroups() {
        val plan = DuplicateCleanSource.plan(
            listOf(photo(1, "a"), photo(2, "a", width = 3000), photo(3, "b"), photo(4, "b", width = 3000)),
            preferredKeeperByCanonicalGroupId = emptyMap(),
        )

        // In group a only photo 1 was deletable, so removing it empties the group and the plan
        // drops it; group b still offers photo 3.
        val next = plan.removingDeletable(setOf("1"))

        assertEquals(setOf("b"), next.keeperByGroup.keys)
        assertEquals(listOf("3"), next.deletableMembers.map { it.localId })
    }

    @Test
    fun screenshotCleanOffersOnlyPlainScreenCaptures() {
        val shot = photo(1).copy(contentKind = PhotoContentKind.ScreenCapture)
        val favorite = photo(2).copy(contentKind = PhotoContentKind.ScreenCapture, isFavorite = true)
        val hidden = photo(3).copy(contentKind = PhotoContentKind.ScreenCapture, userHiddenAtMillis = 1L)
        val video = photo(4).copy(contentKind = PhotoContentKind.ScreenCapture, isVideo = true)
        val memory = photo(5)

        // The favourite, the hidden capture and the video are all excluded, and photo 5 is not a
        // screen capture, which leaves only photo 1.
        val items = ScreenshotCleanSource.items(listOf(shot, favorite, hidden, video, memory))

        assertEquals(listOf("1"), items.map { it.localId })
    }

    @Test
    fun screenshotSessionWorksInBatchesAndKeepsDeselectedItems() {
        val items = (1..5).map { ScreenshotCleanItem(localId = "$it", sortDateMillis = it.toLong(), pixelWidth = 1, pixelHeight = 1) }
        // A batch size of 2 over five items gives the batches 1–2, 3–4 and 5.
        var session = ScreenshotCleanSession.create(items, batchSize = 2)
        assertEquals(listOf("1", "2"), session.currentBatch.map { it.localId })

        // Toggling photo 2 deselects it, so only photo 1 stays deletable in this batch.
        session = session.toggle("2")
        assertEquals(listOf("1"), session.batchDeletable)
        // Ids outside the current batch cannot be deselected.
        assertEquals(session, session.deselect("5"))

        // Only photo 1 is recorded as deleted, because photo 5 is not in the current batch. The
        // deselected photo 2 is kept, the session moves on to 3–4, and the deselections reset.
        session = session.commitBatch(listOf("1", "5"))
        assertEquals(listOf("1"), session.deletedIds)
        assertEquals(listOf("3", "4"), session.currentBatch.map { it.localId })
        assertTrue(session.deselectedIds.isEmpty())

        // The last batch holds only photo 5; after it, every batch is done and the deleted list is
        // 1, 3, 4, 5.
        session = session.commitBatch(listOf("3", "4")).commitBatch(listOf("5"))
        assertTrue(session.isComplete)
        assertEquals(listOf("1", "3", "4", "5"), session.deletedIds)
    }
}
