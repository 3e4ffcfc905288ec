/*
 * Tests the reverse-geocode queue's pure helpers, with no Android runtime or shared state.
 * claimGeocodingBatchClusters groups pending LocalAssetEntity rows into claims by geohash cell and
 * caps how many cells one batch takes. toRegeoBatchItems turns those claims into request items.
 * passesLateGeocodingCheck decides whether an answer that arrives later may still be written to a
 * photo. The last test pins the retry delays and the mapping from server item statuses to
 * dispositions.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.Geohash
import com.sysatra.core.database.LocalAssetEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the reverse-geocode queue packs pending photos into batched server requests. */
class GeocodingQueueBatchingTest {
    /**
     * dateTakenMillis is set to the id, so every row is distinct. placeClusterDisplayName keeps
     * its default, and a test sets it through copy where it needs both labels.
     */
    private fun asset(id: Long, latitude: Double?, longitude: Double?, placeName: String? = null) =
        LocalAssetEntity(
            mediaId = id,
            uri = "content://media/$id",
            dateTakenMillis = id,
            latitude = latitude,
            longitude = longitude,
            placeName = placeName,
        )

    @Test
    fun photosInTheSameCellShareOneClaim() {
        // The first two points differ by about 0.00001 degrees, roughly a metre, so they share one
        // precision-7 geohash cell. The third point is far away and gets a cell of its own.
        val claims = claimGeocodingBatchClusters(
            listOf(
                asset(1, 30.2741, 120.1551),
                asset(2, 30.27411, 120.15512),
                asset(3, 31.2304, 121.4737),
            ),
        )

        assertEquals(2, claims.size)
        assertEquals(listOf(1L, 2L), claims[0].mediaIds)
        // The claim's clusterId is the precision-7 geohash of its cell, here encoded from the
        // first photo's coordinates.
        assertEquals(Geohash.encode(30.2741, 120.1551, 7), claims[0].clusterId)
        assertEquals(listOf(3L), claims[1].mediaIds)
        // The request items keep the claims' order and cluster ids one for one.
        assertEquals(
            claims.map { it.clusterId },
            toRegeoBatchItems(claims).map { it.clusterId },
        )
    }

    @Test
    fun aBatchHoldsAtMostTheRequestedClusters() {
        // Each photo is one degree further on in both axes than the one before, so the 15 photos
        // fall in 15 separate cells.
        val pending = (0 until 15).map { asset(it.toLong(), 10.0 + it, 20.0 + it) }

        val claims = claimGeocodingBatchClusters(pending, maxClusters = 10)

        assertEquals(10, claims.size)
        // The first ten cells in input order are claimed, and photos 10 to 14 wait for a later
        // batch.
        assertEquals((0L until 10L).toList(), claims.flatMap { it.mediaIds })
    }

    @Test
    fun inFlightLabelledAndUnlocatedPhotosAreNotClaimed() {
        // Photo 1 is excluded as already in flight, photo 3 carries both labels, and photo 4 has
        // no coordinates, so none of them may be claimed.
        val claims = claimGeocodingBatchClusters(
            listOf(
                asset(1, 30.0, 120.0),
                asset(2, 31.0, 121.0),
                asset(3, 32.0, 122.0, placeName = "Known").copy(placeClusterDisplayName = "Known"),
                asset(6, 33.0, 123.0, placeName = "Half labelled"),
                asset(4, null, null),
            ),
            excludeMediaIds = setOf(1L),
        )

        // A photo with only one of the two labels still needs geocoding.
        assertEquals(listOf(2L, 6L), claims.flatMap { it.mediaIds })
        assertTrue(claimGeocodingBatchClusters(emptyList()).isEmpty())
        // With maxClusters at 0, nothing is claimed even for a located, unlabelled photo.
        assertTrue(claimGeocodingBatchClusters(listOf(asset(5, 1.0, 1.0)), maxClusters = 0).isEmpty())
    }

    @Test
    fun aLateAnswerIsWrittenOnlyToPhotosStillInTheCell() {
        val claim = claimGeocodingBatchClusters(listOf(asset(1, 30.2741, 120.1551))).single()

        assertTrue(passesLateGeocodingCheck(asset(1, 30.2741, 120.1551), claim))
        // The photo has moved out of the claimed cell since the claim was made, so the answer no
        // longer fits it.
        assertFalse(passesLateGeocodingCheck(asset(1, 31.0, 121.0), claim))
        // A photo that now carries both labels is not overwritten.
        assertFalse(passesLateGeocodingCheck(asset(1, 30.2741, 120.1551, placeName = "Done").copy(placeClusterDisplayName = "Done"), claim))
        // A photo whose row is gone (null) gets nothing.
        assertFalse(passesLateGeocodingCheck(null, claim))
    }

    @Test
    fun retryDelaysAndStatusesFollowTheServer() {
        // With no hint from the server the delay is 2 seconds, and a hint of 10 is used as given.
        // When the server is unavailable, a hint of 60 becomes 300.
        assertEquals(2L, regeoBatchRetryDelaySeconds(null))
        assertEquals(10L, regeoBatchRetryDelaySeconds(10L))
        assertEquals(300L, regeoBatchRetryDelaySeconds(60L, unavailable = true))
        // A missing status (null) counts as retryable, so the item is tried again rather than
        // dropped.
        assertEquals(RegeoBatchItemDisposition.ServerMiss, classifyRegeoBatchItemStatus("noResult"))
        assertEquals(RegeoBatchItemDisposition.TerminalStop, classifyRegeoBatchItemStatus("outOfCoverage"))
        assertEquals(RegeoBatchItemDisposition.Retryable, classifyRegeoBatchItemStatus(null))
    }
}
