package com.sysatra.feature.shared

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.ClusterServerLinkEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.FingerprintBatchItemRequest
import com.sysatra.core.model.FingerprintBatchRequest
import com.sysatra.core.network.NetworkModule
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Manual person tags of an album, queued in the outbox and published to the stand-in server: the
 * shared people's faces go up under their server person, a same-named cluster with them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonTagPublishTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    /**
     * An in-memory Room database; allowMainThreadQueries is needed because the DAO calls run on
     * the test thread inside runBlocking. It is closed after each test.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, SysaTraDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    @Test
    fun aQueuedAlbumPublishesItsSharedPeopleAndLeavesTheOutbox() = runBlocking {
        // Marks the device online before the NetworkMonitor, publisher and outbox are built.
        deviceOnline(context)
        backend.signInWithSms(StandInBackend.freshPhoneDigits())
        // This family id keys the cluster share flag, the cluster's server link and the outbox
        // queue alike.
        val familyId = backend.repository.createFamily("Home").id
        // Three library photos in a family album: grandma, grandma under a second cluster, a stranger.
        val fingerprints = backend.repository.uploadFingerprintBatch(
            FingerprintBatchRequest(
                deviceId = "device-1",
                items = (41..43).map { FingerprintBatchItemRequest(localAssetId = "$it", phash = "ph$it", featurePrint = "", width = 4, height = 3) },
            ),
        ).items.associate { it.localAssetId to it.fingerprintId }
        val album = backend.repository.createMyAlbum(title = "家庭", visibility = "family")
        backend.repository.addPhotosToAlbum(album.id, fingerprints.values.toList())
        val membership = AlbumMembershipLocalStore(context)
        // The map's keys are the local asset ids "41" to "43". Local membership gets these ids
        // first, and each is then paired with the server fingerprint the batch returned for it.
        membership.applyAdds(album.id, fingerprints.keys.toList())
        fingerprints.forEach { (localId, fp) -> membership.updateFingerprint(album.id, localId, fp) }
        database.personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", displayName = "奶奶", faceCount = 3))
        // c2 has the same display name as c1 but is neither linked nor shared, yet photo 42 is
        // expected among the tagged photos below.
        database.personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", displayName = "奶奶", faceCount = 1))
        // c3 is the stranger and is never shared, so photo 43 must stay untagged.
        database.personClusterDao().upsert(PersonClusterEntity(clusterId = "c3", displayName = "路人", faceCount = 1))
        database.photoFaceDao().upsertAll(
            listOf(PhotoFaceEntity(mediaId = 41, clusterId = "c1"), PhotoFaceEntity(mediaId = 42, clusterId = "c2"), PhotoFaceEntity(mediaId = 43, clusterId = "c3")),
        )
        database.clusterServerLinkDao().upsert(ClusterServerLinkEntity(familyId = familyId, clusterId = "c1", serverPersonId = "per_grandma"))
        val shares = PersonClusterShareStore(context)
        shares.setShared(familyId, "c1", true)

        val network = NetworkMonitor(context)
        // lateinit breaks the cycle: the { outbox } lambda is only read when it is called, which
        // must happen after the assignment below, or it throws
        // UninitializedPropertyAccessException.
        lateinit var outbox: PersonTagOutbox
        val publisher = PersonTagPublisher(
            membership, shares, database, backend.repository, network, { outbox },
            AlbumDetailSnapshotStore(context), RollingAlbumIdStore(context),
        )
        outbox = PersonTagOutbox(context, { publisher }, network)
        outbox.enqueue(album.id, familyId)
        // drain takes the access token explicitly; the !! fails the test if signing in left no
        // token behind.
        outbox.drain(familyId, backend.tokenStore.getAccessToken()!!)

        // A zero pending count means the queued album was published and removed from the outbox.
        assertEquals(0, outbox.pendingCount(familyId))
        val api = NetworkModule.provideApi(NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(backend.tokenStore, context)).newBuilder().baseUrl(backend.server.baseUrl()).build())
        val tagged = api.filterSharedAlbumByPersons("Bearer ${backend.tokenStore.getAccessToken()}", album.id, "per_grandma").fingerprintIds
        // Only 41 and 42 carry per_grandma; 43's fingerprint must be missing from the result.
        assertEquals(setOf(fingerprints.getValue("41"), fingerprints.getValue("42")), tagged.toSet())
    }
}
