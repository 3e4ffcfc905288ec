package com.sysatra.app.sync

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.app.navigation.resumeLibrarySync
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.toSummary
import com.sysatra.feature.common.TimelineColdStartFirstThumbGate
import com.sysatra.feature.timeline.TimelineColdStartBootGate
import com.sysatra.feature.shared.PersonTagOutbox
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The person-tag outbox drain the app schedules on resume (resumeLibrarySync, PersonTagDrainScheduler
 * on the app's ForegroundWorkCoordinator), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class PersonTagDrainAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java)

    /** The app's outbox storage; only the queue itself is read here, never its publisher. */
    private val outbox = PersonTagOutbox(context, { error("not published from the test") }, app.networkMonitor())

    /** Gives the default network internet and tells the app's NetworkMonitor, as the system does. */
    /** Lets the app's background work (and anything it posts to the main thread) run. */
    private fun waitAMoment() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }

    private fun pending(scope: String) = runBlocking { outbox.pendingCount(scope) }

    private val tokens = AuthTokenStore(context)

    @After
    fun coldStartAgain() {
        TimelineColdStartBootGate.resetForTesting()
        TimelineColdStartFirstThumbGate.resetForTesting()
    }

    /** Signed in online with a new family, and one album queued in its person-tag outbox. */
    private fun signedInWithAQueuedAlbum(): FamilySummary {
        runBlocking { tokens.clearSession() }
        val backend = StandInBackend(context)
        val family = runBlocking {
            backend.signInWithSms(StandInBackend.freshPhoneDigits())
            backend.repository.createFamily("李家").toSummary("李家")
        }
        deviceOnline(context)
        // An album with nothing of ours in it: reconciling it is a no-op, which settles the entry.
        runBlocking { outbox.enqueue("alb_nothing_local", family.id) }
        return family
    }

    private fun awaitDrained(family: FamilySummary) {
        repeat(200) {
            if (pending(family.id) == 0) return
            waitAMoment()
        }
        fail("the outbox was not drained")
    }

    @Test
    fun theDrainRunsOnlyForASignedInFamilyAndEmptiesTheQueue() {
        val family = signedInWithAQueuedAlbum()

        // Signed in but no family chosen on this device yet: nothing runs.
        app.personTagDrainScheduler().scheduleDrain()
        repeat(30) { waitAMoment() }
        assertEquals(1, pending(family.id))

        runBlocking { tokens.saveFamily(family) }
        app.personTagDrainScheduler().scheduleDrain()
        awaitDrained(family)
    }

    @Test
    fun resumingTheAppSyncsOnceTheTimelineHasShownAndDrainsTheOutbox() {
        val family = signedInWithAQueuedAlbum()
        runBlocking { tokens.saveFamily(family) }
        // The timeline's first page and thumbnail are on screen.
        TimelineColdStartBootGate.markHeadPublished()
        TimelineColdStartFirstThumbGate.fulfill()

        runBlocking {
            resumeLibrarySync(
                app.printOrderReconciliationService(), app.albumSyncScheduler(), app.sceneTopologyDrainScheduler(),
                app.personTagDrainScheduler(), app.originalUploadService(), app.albumSyncService(), app.timelineRepository(),
            )
        }

        awaitDrained(family)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
