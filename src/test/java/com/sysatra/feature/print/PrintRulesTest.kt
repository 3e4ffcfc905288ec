/*
 * Plain JVM checks, with no Robolectric, of PrintBatchSplitter and PrintOrderReconciliationLogic,
 * using projections and order DTOs built directly. One test shows how queued ids become batches:
 * duplicates folded, hidden and unknown ids dropped, at most a hundred per batch. The other maps
 * server orders to local media ids through their fingerprints.
 */
package com.sysatra.feature.print

import com.sysatra.core.database.LocalAssetFingerprintIndex
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.model.PrintOrderDto
import org.junit.Assert.assertEquals
import org.junit.Test

/** How queued photos become print batches, and how server orders map back onto local photos. */
class PrintRulesTest {

    /**
     * hidden sets userHiddenAtMillis, which is what marks an asset as hidden.
     */
    private fun asset(id: Long, duplicateGroup: String? = null, representative: Boolean = false, hidden: Boolean = false) =
        LocalAssetGridProjection(
            mediaId = id, uri = "content://media/$id", dateTakenMillis = id, duplicateGroupId = duplicateGroup,
            duplicateRepresentative = representative, userHiddenAtMillis = if (hidden) 1L else null,
        )

    /**
     * Only the status and fingerprints vary; sku and timestamps are fixed.
     */
    private fun order(id: String, status: String, vararg fingerprints: String) =
        PrintOrderDto(id = id, sku = "4x6", status = status, fingerprintIds = fingerprints.toList(), createdAt = "", updatedAt = "")

    @Test
    fun batchesFoldDuplicatesDropHiddenAndUnknownPhotosAndHoldAtMostAHundred() {
        val assets = (1L..205L).associateWith { asset(it) } +
            mapOf(301L to asset(301, "dup", representative = false), 302L to asset(302, "dup", representative = true),
                303L to asset(303, hidden = true))
        // The queue holds 205 plain ids, then a duplicate pair, a hidden photo and 999, which has
        // no asset.
        val batches = PrintBatchSplitter.split((1L..205L) + listOf(301L, 302L, 303L, 999L), assets)

        // 205 plain + representative 302 = 206 kept; 301 is folded into 302, 303 is hidden and 999
        // is unknown, so 206 splits into 100, 100, 6.
        assertEquals(listOf(100, 100, 6), batches.map { it.mediaIds.size })
        assertEquals(listOf("batch-1", "batch-2", "batch-3"), batches.map { it.id })
        // Queue order is kept, so 205 comes before 302 at the end.
        assertEquals(listOf(205L, 302L), batches.last().mediaIds.takeLast(2))
        // Each batch's assets line up one for one with its media ids.
        assertEquals(batches.last().mediaIds, batches.last().assets.map { it.mediaId })
    }

    @Test
    fun serverOrdersMarkPrintedClearCancelledAndCoverQueuedPhotosByStage() {
        // Media 9 has no fingerprint, so the index cannot map it.
        val index = PrintOrderReconciliationLogic.fingerprintToMediaIdIndex(
            listOf(LocalAssetFingerprintIndex(1, "f1"), LocalAssetFingerprintIndex(2, "f2"), LocalAssetFingerprintIndex(3, "f3"),
                LocalAssetFingerprintIndex(4, "f4"), LocalAssetFingerprintIndex(9, null)),
        )
        // "odd" uses an upper-case status and repeats f1 and f4.
        val orders = listOf(
            order("paid", "paid", "f1"),
            order("shipped", "shipped", "f2", "unknown-fp"),
            order("done", "completed", "f3"),
            order("gone", "cancelled", "f4"),
            order("odd", "PAID", "f1", "f4"),
        )

        // Only the "paid" order counts; the result shows that "PAID" on "odd" adds nothing, and
        // shipped is already past in progress.
        assertEquals(setOf(1L), PrintOrderReconciliationLogic.inProgressPrintingMediaIds(orders, index))
        // Shipped and completed count as printed; "unknown-fp" has no local photo and is dropped.
        assertEquals(mapOf("shipped" to listOf(2L), "done" to listOf(3L)), PrintOrderReconciliationLogic.printedStageMediaIdsByOrder(orders, index))
        assertEquals(listOf("gone"), PrintOrderReconciliationLogic.cancelledOrderIds(orders))
        // Photo 4 is only in the cancelled and "odd" orders, so it is not covered.
        assertEquals(setOf(1L, 2L, 3L), PrintOrderReconciliationLogic.orderCoveredMediaIds(orders, index))
    }
}
