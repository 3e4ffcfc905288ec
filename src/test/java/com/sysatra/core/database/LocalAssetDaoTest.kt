/*
 * Runs `LocalAssetDao` against a new in-memory Room database for each test, closed after the test.
 * One test writes three assets and reads them back by id, by duplicate group, by duplicate-group
 * member counts and as screenshots. The other checks that a place update keeps the place cluster
 * when the coordinates are unchanged and clears it when they move.
 */
package com.sysatra.core.database

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalAssetDaoTest {
    private lateinit var db: SysaTraDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SysaTraDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    /**
     * The date taken is the id times 1000, so `asset(3)` has 3000.
     */
    private fun asset(id: Long) = LocalAssetEntity(mediaId = id, uri = "content://$id", dateTakenMillis = id * 1000)

    @Test
    fun assetsRoundTripWithDuplicateGroupsAndScreenshots() = runBlocking {
        val dao = db.localAssetDao()
        dao.upsertAll(
            listOf(
                asset(1).copy(indexedAt = 5, pHash = "ab", duplicateGroupId = "d", latitude = 48.857, longitude = 2.35),
                asset(2).copy(indexedAt = 6, pHash = "ab", duplicateGroupId = "d"),
                asset(3).copy(indexedAt = 7, pHash = "cd", contentKindRaw = "screenCapture"),
            ),
        )
        // `insertIfAbsent` with a bare `asset(1)` leaves the stored row as it was, as the latitude
        // check on the next line shows.
        dao.insertIfAbsent(asset(1))
        assertEquals(48.857, dao.getById(1)!!.latitude!!, 0.0)
        assertEquals(listOf(1L, 2L), dao.getByDuplicateGroupId("d").map { it.mediaId }.sorted())
        // Assets 1 and 2 share group "d", which gives a single group with 2 members.
        assertEquals(2, dao.getDuplicateGroupMemberCounts().single().memberCount)
        // Only asset 3 has `contentKindRaw` "screenCapture".
        assertEquals(listOf(3L), dao.getScreenshotAssets(5).map { it.mediaId })
    }

    @Test
    fun movedCoordinatesDropThePlaceCluster() = runBlocking {
        val dao = db.localAssetDao()
        dao.upsertAll(listOf(asset(1).copy(latitude = 48.857, longitude = 2.35, placeClusterId = "u09tvw0")))
        dao.updatePlaceMetadata(mediaId = 1, fingerprint = "f", latitude = 48.857, longitude = 2.35)
        // Updating with the same coordinates, 48.857 and 2.35, keeps the cluster.
        assertEquals("u09tvw0", dao.getById(1)!!.placeClusterId)
        dao.updatePlaceMetadata(mediaId = 1, fingerprint = "f", latitude = 48.0, longitude = 2.35)
        // A new latitude, 48.0, clears the cluster.
        assertNull(dao.getById(1)!!.placeClusterId)
    }
}
