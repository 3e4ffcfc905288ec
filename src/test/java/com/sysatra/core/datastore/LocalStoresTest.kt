/*
 * Checks four DataStore-backed stores by writing through one instance and reading back through a
 * new one, so each assertion shows what was written to storage and not what one object holds in
 * memory. The @Before wipes all four DataStores, so counts, flags and rows never carry over from
 * one test to the next. The tests cover how in-app messages merge, keep their read flag and are
 * capped at twenty; onboarding flags; enrolment continuations kept per user; and album membership
 * rows with their sync states, added order and fingerprint marks.
 */
package com.sysatra.core.datastore

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.AlbumMembershipSyncState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The in-app message, onboarding, album-membership and enrolment stores, read back through fresh instances.
 * Its own sandbox (the instrumented package) gives it DataStores that no earlier test's app left an edit in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.sysatra.core.datastore"])
class LocalStoresTest {
    /**
     * The stores built in the tests and the wipe in clear() all reach the DataStores through this
     * one application context.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun clear() = runBlocking {
        // The DataStores are process-wide: start every test from empty files.
        context.profileDataStore.edit { it.clear() }
        context.onboardingDataStore.edit { it.clear() }
        context.albumSharedCacheDataStore.edit { it.clear() }
        context.manualAlbumEnrollDataStore.edit { it.clear() }
        // JUnit 4 needs an @Before method to return void, and without this line the method would
        // return the Preferences from the last edit.
        Unit
    }

    @Test
    fun inAppMessagesMergePerAlbumAndActorAndKeepTheirReadState() = runBlocking {
        val store = InAppMessageStore(context)
        store.appendAlbumPhotosAdded("a1", "Trip", count = 3, actorName = "Mum")
        store.appendAlbumDeleted("Old")
        // This id is the one the merged photos-added message carries, so the read flag is set on
        // the entry that the next append updates in place.
        store.markRead("photos-added-album.photos_added:a1:Mum")
        // The same album and actor replace the count where the message stands, still read.
        store.appendAlbumPhotosAdded("a1", "Trip", count = 5, actorName = "Mum")
        store.appendSharedAlbumContribution("a1", "Trip", contributorName = "Dad", count = 2)

        // A new instance reads the list newest first: [0] is Dad's contribution, [1] is the
        // deletion and [2] is Mum's photos-added entry. Three entries come back for four appends
        // because the second photos-added append merged into the first.
        val messages = InAppMessageStore(context).allMessages()
        assertEquals(3, messages.size)
        assertEquals("Dad 向《Trip》添加了照片", messages[0].title)
        assertEquals("2 张", messages[0].emphasis)
        assertEquals("5 张", messages[2].emphasis)
        assertTrue(messages[2].isRead)
        assertEquals("a1", messages[2].albumId)
        // The deletion message belongs to no album, so its albumId is null.
        assertNull(messages[1].albumId)
        // The contribution and the deletion are unread, and the merged entry kept its read flag,
        // so the count is 2.
        assertEquals(2, store.unreadCount())

        store.markAllRead()
        // Reading through messagesFlow shows that markAllRead is visible to flow readers as well
        // as to allMessages().
        assertEquals(0, store.messagesFlow.first().count { !it.isRead })
    }

    @Test
    fun onlyTheTwentyNewestMessagesAreKept() = runBlocking {
        val store = InAppMessageStore(context)
        // Each id joins the request id and the event kind. The "available" event for req-24 is
        // therefore a 26th message, not a merge, and the twenty newest are req-6 to req-24
        // "expired" plus the new one, which drops req-5.
        repeat(25) { i -> store.appendOriginalRequestStatus("req-$i", "Trip", "original_request.expired") }
        store.appendOriginalRequestStatus("req-24", "Trip", "original_request.available")

        val messages = store.allMessages()
        assertEquals(20, messages.size)
        assertEquals("original-status-req-24-original_request.available", messages.first().id)
        assertEquals("《Trip》原图已可下载", messages.first().title)
        // The oldest fell off the end; unknown event kinds still give a message.
        assertFalse(messages.any { it.id == "original-status-req-5-original_request.expired" })
        store.appendOriginalRequestStatus("req-x", "Trip", "original_request.what")
        assertEquals("《Trip》原图请求更新", store.allMessages().first().title)
    }

    @Test
    fun onboardingStepsStayDoneAcrossInstances() = runBlocking {
        val store = OnboardingStore(context)
        // A new store with cleared storage reports privacy as not done and the feature guide as
        // still needed.
        assertFalse(store.privacyCompletedFlow.first())
        assertTrue(store.needsFeatureGuide())

        store.markPrivacyCompleted()
        store.markSharedGateCompleted()
        store.markFeatureGuideHandled()

        // A second instance has nothing in memory, so these reads can only come from the
        // DataStore.
        val again = OnboardingStore(context)
        assertTrue(again.isPrivacyCompleted())
        assertTrue(again.isSharedGateCompleted())
        assertFalse(again.needsFeatureGuide())
    }

    @Test
    fun unfinishedAlbumEnrolmentsAreKeptPerUser() = runBlocking {
        val store = DataStoreManualAlbumEnrollContinuationStore(context)
        // a2 is saved with no paths. The p2/p1 order does not matter because Set equality ignores
        // order.
        store.save("u1", mapOf("a1" to setOf("p2", "p1"), "a2" to emptySet()))
        store.save("u2", mapOf("a3" to setOf("p9")))

        // Albums left without paths are not kept.
        assertEquals(mapOf("a1" to setOf("p1", "p2")), DataStoreManualAlbumEnrollContinuationStore(context).load("u1"))
        // Saving an empty map clears only u1's entry; u2's continuation is still there afterwards.
        store.save("u1", emptyMap())
        assertTrue(store.load("u1").isEmpty())
        assertEquals(mapOf("a3" to setOf("p9")), store.load("u2"))
    }

    @Test
    fun membershipEditsQueueUntilSyncedAndKeepTheirAddedOrder() = runBlocking {
        val store = AlbumMembershipLocalStore(context)
        // The count is 3 because the second p3 and the blank id are skipped. The added sequence
        // follows first appearance: p3, p1, p2.
        assertEquals(3, store.applyAdds("a1", listOf("p3", "p1", "p3", " ", "p2")))
        assertEquals(listOf("p3", "p1", "p2"), store.visibleLocalIdsInAddedSequence("a1"))
        // The album is listed as pending while any of its rows has an edit not yet pushed.
        assertEquals(setOf("a1"), store.pendingAlbumIds())

        // An add never pushed is dropped outright; a synced one waits as a removal.
        store.markSynced("a1", "p1", "fp-1")
        // Both removals count: p2 had never been synced and disappears, while p1 changes into a
        // pending removal.
        assertEquals(2, store.applyRemoves("a1", listOf("p1", "p2")))
        val reread = AlbumMembershipLocalStore(context)
        assertEquals(listOf("p3"), reread.visibleLocalIdsInAddedSequence("a1"))
        assertEquals(AlbumMembershipSyncState.PendingRemove, reread.rowsFor("a1").single { it.localAssetId == "p1" }.parsedSyncState)
        assertEquals(setOf("p3"), reread.pendingAddLocalIds("a1"))
        // The count is 2: p3 waiting as an add and p1 waiting as a removal.
        assertEquals(2, reread.pendingCount("a1"))

        // Adding it back queues it again, after the others.
        assertEquals(1, reread.applyAdds("a1", listOf("p1", "p3")))
        assertEquals(listOf("p3", "p1"), reread.visibleLocalIdsInAddedSequence("a1"))
        assertEquals("fp-1", reread.fingerprintId("a1", "p1"))
    }

    @Test
    fun aNewFingerprintMakesThePhotoUploadAgain() = runBlocking {
        val store = AlbumMembershipLocalStore(context)
        store.applyAdds("a1", listOf("p1"))
        store.markSynced("a1", "p1", "fp-1")
        // The three media marks are set with different timestamps, one for each kind.
        store.markShareImageSynced("a1", "p1", atMillis = 10L)
        store.markShareVideoSynced("a1", "p1", atMillis = 11L)
        store.markLiveMotionSynced("a1", "p1", atMillis = 12L)
        // With its video mark set, the row is not among the unsynced video memberships, even with
        // room for five.
        assertTrue(store.shareVideoUnsyncedMemberships("a1", limit = 5).isEmpty())

        // The same fingerprint keeps every mark.
        store.updateFingerprint("a1", "p1", "fp-1")
        assertTrue(store.isShareVideoSynced("a1", "p1"))

        // A different fingerprint replaces the stored one and clears all three media marks, while
        // the membership itself stays Synced.
        store.updateFingerprint("a1", "p1", "fp-2")
        val row = store.rowsFor("a1").single()
        assertEquals("fp-2", row.fingerprintId)
        assertEquals(AlbumMembershipSyncState.Synced, row.parsedSyncState)
        assertFalse(row.isShareImageSynced || row.isShareVideoSynced || row.isLiveMotionSynced)

        // Corrupt storage reads as no rows rather than failing.
        context.albumSharedCacheDataStore.edit { it[store.rowsKey] = "{not json" }
        assertTrue(store.rowsFor("a1").isEmpty())
    }
}
