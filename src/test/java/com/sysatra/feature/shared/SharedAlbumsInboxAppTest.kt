package com.sysatra.feature.shared

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.profile.ProfileTabBadgeViewModel
import com.sysatra.feature.timeline.awaitOnMain
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The shared-albums tab and its originals inbox, through the app's own SharedAlbumsViewModel (built
 * by Hilt for an @AndroidEntryPoint activity that does not start the session) and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SharedAlbumsInboxAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new backend is made for each test, since JUnit builds a fresh instance of the class per
     * test method.
     */
    private val backend = StandInBackend(context)

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * runBlocking waits until the shared gate flag is written, and only then does appViewModel
     * build the view model.
     */
    private fun viewModel(): SharedAlbumsViewModel {
        runBlocking { EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).onboardingStore().markSharedGateCompleted() }
        return appViewModel(SharedAlbumsViewModel::class.java)
    }

    @Test
    fun thePhotographerApprovesPartOfARequestAndRejectsAnotherFromTheInbox() {
        val photographer = StandInBackend.freshPhoneDigits()
        val requester = StandInBackend.freshPhoneDigits()
        // Each call makes its own album with one request, and fresh phone numbers keep runs from
        // colliding on the server.
        val (albumId, partial) = backend.requestOriginalsAsAlbumMember(photographer, requester, listOf("fp_a", "fp_b"))
        val (otherAlbumId, refused) = backend.requestOriginalsAsAlbumMember(photographer, requester, listOf("fp_c"))
        // requestOriginalsAsAlbumMember leaves the requester signed in, so the photographer signs
        // in again before opening the inbox.
        backend.signIn(photographer)
        val vm = viewModel()

        vm.openInbox()
        // The ids are compared as a set, so the order of the two requests does not matter; the
        // wait goes on until both are pending.
        awaitOnMain(vm.uiState, "both requests pending") { s -> s.takeIf { it.inboxPending.map { r -> r.requestId }.toSet() == setOf(partial, refused) } }

        // Only fp_b is approved, so the omitted fp_a comes back in the request's rejectedPhotoIds.
        vm.approveRequest(partial, listOf("fp_b"))
        val approved = awaitOnMain(vm.uiState, "approved request in history") { s -> s.inboxHistory.find { it.requestId == partial } }
        assertEquals(listOf("fp_a"), approved.rejectedPhotoIds)
        // This is read straight from uiState.value: once the approved request appears in history,
        // it is expected to have left pending.
        assertEquals(listOf(refused), vm.uiState.value.inboxPending.map { it.requestId })

        vm.rejectRequest(refused)
        val rejected = awaitOnMain(vm.uiState, "rejected request in history") { s -> s.inboxHistory.find { it.requestId == refused } }
        assertEquals("rejected", rejected.status)
        assertTrue(vm.uiState.value.inboxPending.isEmpty())

        // Each answer leaves a message naming the album.
        val messages = runBlocking { InAppMessageStore(context).allMessages() }.associateBy { it.id }
        // Message ids are built from the outcome and the request id, so each answer can be looked
        // up directly.
        assertEquals(albumId, messages.getValue("original-approved-$partial").albumId)
        assertEquals(otherAlbumId, messages.getValue("original-rejected-$refused").albumId)
    }

    @Test
    fun theRequesterSeesTheAlbumItJoinedAndCancelsItsSentRequest() {
        val photographer = StandInBackend.freshPhoneDigits()
        val requester = StandInBackend.freshPhoneDigits()
        val (albumId, requestId) = backend.requestOriginalsAsAlbumMember(photographer, requester, listOf("fp_a"))
        // No signIn comes first, so this view model runs as the requester, who was left signed in
        // above.
        val vm = viewModel()

        // The takeIf keeps waiting while isLoading is true, so an album list that has not finished
        // loading is not accepted.
        val album = awaitOnMain(vm.uiState, "the joined album") { s -> s.albums.find { it.id == albumId }.takeIf { !s.isLoading } }
        assertEquals("海边", album.title)

        vm.openInbox()
        val sent = awaitOnMain(vm.uiState, "the sent request") { s -> s.inboxSent.find { it.requestId == requestId } }
        assertTrue(sent.isOutgoing)

        vm.cancelSentRequest(requestId)
        // The toast is awaited first, then the cancelled status in the sent list.
        awaitOnMain(vm.uiState, "cancelled toast") { s -> s.toast?.takeIf { it == SharedToast.Res(R.string.shared_original_request_cancelled_toast) } }
        awaitOnMain(vm.uiState, "the cancelled request") { s -> s.inboxSent.find { it.requestId == requestId && it.status == "cancelled" } }
    }

    @Test
    fun rejectingARequestItsRequesterJustCancelledReloadsTheInbox() {
        val photographer = StandInBackend.freshPhoneDigits()
        val requester = StandInBackend.freshPhoneDigits()
        val (_, requestId) = backend.requestOriginalsAsAlbumMember(photographer, requester, listOf("fp_a"))
        backend.signIn(photographer)
        val vm = viewModel()
        vm.openInbox()
        awaitOnMain(vm.uiState, "the pending request") { s -> s.inboxPending.find { it.requestId == requestId } }
        // The requester cancels directly on the server, so the photographer's view model still
        // shows the request as pending.
        backend.signIn(requester)
        runBlocking { backend.repository.cancelOriginalRequest(requestId) }
        backend.signIn(photographer)

        // The server refuses the answer; the inbox reloads without the request.
        vm.rejectRequest(requestId)
        // The test only requires that the request drops out of pending once the server refuses the
        // reject and the inbox reloads.
        awaitOnMain(vm.uiState, "the request gone from pending") { s -> s.takeIf { it.inboxPending.none { r -> r.requestId == requestId } } }
    }

    @Test
    fun theBackgroundSyncCountsPendingRequestsForTheProfileBadge() {
        // The device is marked online before the banner's background sync runs.
        deviceOnline(context)
        val photographer = StandInBackend.freshPhoneDigits()
        val (_, requestId) = backend.requestOriginalsAsAlbumMember(photographer, StandInBackend.freshPhoneDigits(), listOf("fp_a"))
        backend.signIn(photographer)
        val badge = appViewModel(ProfileTabBadgeViewModel::class.java)
        val banner = appViewModel(SaveableOriginalsBannerViewModel::class.java)

        // Resuming runs the background sync, whose pending count drives badge.hasPending; the wait
        // ends when it turns true.
        banner.onAppResumed()
        awaitOnMain(badge.hasPending, "the badge for a pending request") { it.takeIf { pending -> pending } }

        val inbox = viewModel()
        inbox.openInbox()
        awaitOnMain(inbox.uiState, "the request") { s -> s.inboxPending.find { it.requestId == requestId } }
        inbox.rejectRequest(requestId)
        awaitOnMain(inbox.uiState, "the answered request") { s -> s.inboxHistory.find { it.requestId == requestId } }
        // A second resume counts again after the rejection, and the badge must clear.
        banner.onAppResumed()
        awaitOnMain(badge.hasPending, "no badge once answered") { it.takeIf { pending -> !pending } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
