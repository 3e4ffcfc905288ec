/*
 * Exercises the Profile account view models against the server that StandInBackend drives. Each
 * test signs in with phone digits and calls view-model methods. It then waits through awaitOnMain
 * until the uiState carries the expected value, and checks the server side through the repository
 * or a fresh sign-in. View models come from appViewModel, and numbers from freshPhoneDigits, so
 * accounts made by different tests do not collide.
 */
package com.sysatra.feature.profile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.model.ShippingAddressRequest
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.shared.requestOriginalsAsAlbumMember
import com.sysatra.feature.timeline.awaitOnMain
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The account pages of Profile (tab, nickname, addresses, login methods, feedback thread) through the
 * app's own Hilt view models (where no MainActivity lives) and repository, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileAccountAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Holds the tokenStore, repository and server used by every test; the tokenStore is read back
     * to check what the view models stored.
     */
    private val backend = StandInBackend(context)

    /**
     * Every test begins signed out, and tests that need an account sign in themselves.
     */
    @Before
    fun signedOut() = runBlocking { backend.tokenStore.clearSession() }

    @Test
    fun profileTabLoadsTheFamilyAndSavesATrimmedNickname() {
        // Offline, a new name is refused before any request.
        val offline = appViewModel(ProfileViewModel::class.java)
        offline.saveNickname("Ann")
        assertEquals(NicknameSaveNotice.Offline, offline.uiState.value.nicknameSaveNotice)
        // The device goes online: its default network gains internet and the system tells the callbacks.
        deviceOnline(context)
        val vm = appViewModel(ProfileViewModel::class.java)
        val phone = StandInBackend.freshPhoneDigits()
        backend.signIn(phone)
        runBlocking { backend.repository.createFamily("Lins") }
        // Keeps the session but drops the stored family, so the refresh below has to fetch it.
        runBlocking { backend.tokenStore.clearFamily() }

        // No family stored: the tab fetches it from the server and stores it for the next launch.
        vm.refresh()
        // awaitOnMain returns the first non-null value its selector yields, here the family once
        // it has loaded; the takeIf selectors elsewhere rely on this.
        assertEquals("Lins", awaitOnMain(vm.uiState, "family") { it.family }.name)
        assertEquals("Lins", runBlocking { backend.tokenStore.getFamily() }?.name)

        // A lone space trims to empty and is refused with InvalidLength, which is checked without
        // waiting.
        vm.saveNickname(" ")
        assertEquals(NicknameSaveNotice.InvalidLength, vm.uiState.value.nicknameSaveNotice)
        vm.saveNickname("  Ann  ")
        // The wait ends only when the trimmed value, not the padded input, is shown.
        awaitOnMain(vm.uiState, "saved name") { it.displayName.takeIf { name -> name == "Ann" } }
        // The server kept it: a new sign-in brings the name back.
        backend.signIn(phone)
        assertEquals("Ann", runBlocking { backend.tokenStore.getDisplayName() })
    }

    @Test
    fun addressBookAddsMakesDefaultAndDeletes() {
        val vm = appViewModel(AddressBookViewModel::class.java)
        backend.signIn()
        // Addresses differ only in the recipient name, so rows are found by recipientName.
        fun address(name: String) = ShippingAddressRequest(name, "13800000000", "Zhejiang", "Hangzhou", "Xihu", "1 Road")

        // A null first argument adds a new address, while passing an existing entry, as with Bo
        // later, edits it.
        vm.saveAddress(null, address("Ann"))
        awaitOnMain(vm.uiState, "one address") { it.addresses.takeIf { list -> list.size == 1 } }
        vm.saveAddress(null, address("Bo"))
        val two = awaitOnMain(vm.uiState, "two addresses") { it.addresses.takeIf { list -> list.size == 2 } }
        // Keeps Bo's entry for its server id, which the default, edit and delete calls below use.
        val bo = two.single { it.recipientName == "Bo" }

        vm.setDefault(bo.id)
        // Passes only when exactly one address is the default and that address is Bo's.
        awaitOnMain(vm.uiState, "Bo default") { s -> s.addresses.singleOrNull { it.isDefault }?.takeIf { it.id == bo.id } }
        vm.saveAddress(bo, address("Bo Lin"))
        awaitOnMain(vm.uiState, "renamed") { s -> s.addresses.firstOrNull { it.recipientName == "Bo Lin" } }
        vm.deleteAddress(bo.id)
        val left = awaitOnMain(vm.uiState, "one left") { it.addresses.takeIf { list -> list.size == 1 } }
        assertEquals("Ann", left.single().recipientName)

        // A failed write (the address is gone) is reported, the list stays.
        vm.deleteAddress(bo.id)
        awaitOnMain(vm.uiState, "failure") { it.actionFailed.takeIf { failed -> failed } }
        // The failure leaves the earlier list in place rather than clearing it.
        assertEquals(1, vm.uiState.value.addresses.size)
    }

    @Test
    fun loginMethodsListThePhoneAndRebindItToANewNumber() {
        val methods = appViewModel(LoginMethodsViewModel::class.java)
        val rebind = appViewModel(RebindPhoneViewModel::class.java)
        backend.signIn()
        // Kept to show that the rebound number signs in to this same user.
        val userId = runBlocking { backend.tokenStore.getUserId() }

        methods.refresh()
        val credentials = awaitOnMain(methods.uiState, "credentials") { it.credentials.takeIf { list -> list.isNotEmpty() } }
        // A phone sign-in has exactly one credential, and wechat is listed among the missing
        // providers.
        assertEquals(listOf("phone"), credentials.map { it.provider })
        assertTrue("wechat" in methods.missingProviders)
        // The only credential cannot be unbound.
        methods.unbind("phone")
        awaitOnMain(methods.uiState, "unbind refused") { it.notice?.takeIf { n -> n == LoginMethodsNotice.UnbindFailed } }

        val newDigits = StandInBackend.freshPhoneDigits()
        // The digits are entered with a dash after every four; for 13812345678 the input is
        // 1381-2345-678. The later SMS lookup uses the bare digits, so the test relies on the view
        // model keeping only the digits.
        rebind.updatePhoneDigits(newDigits.chunked(4).joinToString("-"))
        rebind.sendCode()
        awaitOnMain(rebind.uiState, "code sent") { it.codeSent.takeIf { sent -> sent } }
        // Reads the code the server last sent, keyed by the number with the +86 prefix.
        rebind.updateCode(backend.server.lastSmsCode("+86$newDigits"))
        rebind.confirm()
        awaitOnMain(rebind.uiState, "rebound") { it.completed.takeIf { done -> done } }

        // The new number now signs in to the same account.
        backend.signIn(newDigits)
        // The user id is unchanged, so the number moved to the existing account and no new account
        // was made.
        assertEquals(userId, runBlocking { backend.tokenStore.getUserId() })
    }

    @Test
    fun bindingAPhoneOfAnotherAccountOffersTheMergeAndMovesTheNumber() {
        val bind = appViewModel(BindPhoneCredentialViewModel::class.java)
        val other = StandInBackend.freshPhoneDigits()
        // The other number signs in first so that an account owns it, and then a fresh account
        // becomes the current user.
        backend.signIn(other)
        backend.signIn()
        val userId = runBlocking { backend.tokenStore.getUserId() }

        bind.updatePhoneDigits(other)
        bind.sendCode()
        awaitOnMain(bind.uiState, "code sent") { it.codeSent.takeIf { sent -> sent } }
        // Six digits verify at once; the number belongs to another account.
        bind.updateCode(backend.server.lastSmsCode("+86$other"))
        // The wait needs both a conflict summary and the Conflict phase.
        awaitOnMain(bind.uiState, "conflict") { s -> s.conflictSummary?.takeIf { s.phase == BindPhonePhase.Conflict } }
        var merged = false
        bind.confirmMerge("merge") { merged = true }
        // The flag is set by confirmMerge's callback; awaiting on uiState only gives the main
        // looper turns until the callback runs.
        awaitOnMain(bind.uiState, "merged") { true.takeIf { merged } }

        backend.signIn(other)
        // Signing in with the other number now reaches the current account.
        assertEquals(userId, runBlocking { backend.tokenStore.getUserId() })
    }

    @Test
    fun feedbackThreadLoadsByItsRouteIdAndPostsAReply() {
        backend.signIn()
        val feedbackId = runBlocking {
            backend.repository.submitFeedback("Export is slow", "1.0", "15", "robolectric")
            // single fails if this account has any feedback other than the item just submitted.
            backend.repository.listFeedback().single().id
        }

        // The id is passed under the key feedbackId, which is the route argument the view model
        // reads.
        val vm = appViewModel(ProfileFeedbackThreadViewModel::class.java, "feedbackId" to feedbackId)
        vm.load()
        awaitOnMain(vm.uiState, "thread") { it.thread }
        vm.onDraftChange("  Still slow  ")
        vm.send()
        // The wait ends once sending has finished and the draft is cleared, and the last message
        // must be the trimmed draft.
        val thread = awaitOnMain(vm.uiState, "reply") { s -> s.thread?.takeIf { !s.isSending && s.draft.isEmpty() } }
        assertEquals("Still slow", thread.messages.last().body)
    }

    @Test
    fun accountDeletionExportsTheAccountDataFirst() {
        val vm = appViewModel(AccountDeletionViewModel::class.java)
        val phone = StandInBackend.freshPhoneDigits()
        backend.signIn(phone)

        vm.goToExport()
        vm.startExport()
        // The export job is polled until it is ready; its download holds the account's data.
        val url = awaitOnMain(vm.uiState, "export") { s -> s.exportDownloadUrl?.takeIf { s.exportState == ExportState.Ready } }
        // Fetches the download from the URL as served and checks that the signed-in phone digits
        // appear in it.
        assertTrue(URL(url).readText().contains(phone))
        // Exporting does not move the flow past the Export step.
        assertEquals(AccountDeletionStep.Export, vm.uiState.value.step)
    }

    /**
     * Someone who joined the photographer's shared album asks for [photoIds]' originals; the
     * photographer is signed in at the end. Gives the request's id.
     */
    private fun requestAsAlbumMemberThenSignInAsPhotographer(photoIds: List<String>): String {
        val photographer = StandInBackend.freshPhoneDigits()
        // The member's part of the result is discarded and only the request id is kept; both
        // numbers are fresh, so each call sets up its own pair.
        val (_, requestId) = backend.requestOriginalsAsAlbumMember(photographer, StandInBackend.freshPhoneDigits(), photoIds)
        backend.signIn(photographer)
        return requestId
    }

    @Test
    fun theOriginalRequestsPageListsARequestAndRefusesIt() {
        val inbox = appViewModel(ProfileInboxViewModel::class.java)
        val profile = appViewModel(ProfileViewModel::class.java)
        val requestId = requestAsAlbumMemberThenSignInAsPhotographer(listOf("fp_1"))

        inbox.refresh()
        awaitOnMain(inbox.uiState, "pending") { s -> s.pending.singleOrNull()?.takeIf { it.requestId == requestId } }
        // The Profile tab counts it.
        awaitOnMain(profile.uiState, "count") { it.takeIf { s -> s.pendingOriginalRequestCount == 1 } }

        inbox.reject(requestId)
        // The wait ends when the request has left pending and appears in history.
        val refused = awaitOnMain(inbox.uiState, "history") { s -> s.history.firstOrNull { it.requestId == requestId }?.takeIf { s.pending.isEmpty() } }
        assertEquals("rejected", refused.status)
        awaitOnMain(profile.uiState, "count cleared") { it.takeIf { s -> s.pendingOriginalRequestCount == 0 } }
    }

    @Test
    fun uploadedOriginalsAreListedAndRevokedPhotoByPhotoThenWhole() {
        val vm = appViewModel(OriginalUploadsPrivacyViewModel::class.java)
        // The photographer approved the request and uploaded both originals.
        val requestId = requestAsAlbumMemberThenSignInAsPhotographer(listOf("fp_1", "fp_2"))
        runBlocking {
            backend.repository.respondOriginalRequest(requestId, RespondOriginalRequestBody("approve", approvedPhotoIds = listOf("fp_1", "fp_2")))
            // Each photo is uploaded as a 64-byte buffer of 7s, encrypted by MediaBlobCrypto as
            // image/jpeg.
            for (photo in listOf("fp_1", "fp_2")) backend.repository.uploadOriginal(requestId, photo, MediaBlobCrypto.encrypt(ByteArray(64) { 7 }, "image/jpeg"))
        }

        vm.reload()
        // There is one item for the request, and it counts two uploads once both originals are in.
        val item = awaitOnMain(vm.uiState, "uploads") { s -> s.items.singleOrNull()?.takeIf { it.uploadedCount == 2 } }
        // Revoking is two steps, request then confirm, and the whole-item revoke below works the
        // same way.
        vm.requestRevokePhoto(item, item.photos!!.first { it.photoId == "fp_1" })
        vm.confirmRevokePhoto()
        // The wait needs both the count of 1 and a toast.
        val left = awaitOnMain(vm.uiState, "one left") { s -> s.items.singleOrNull()?.takeIf { it.uploadedCount == 1 && s.toast != null } }
        assertEquals(listOf("fp_2"), left.photos!!.map { it.photoId })

        // Clearing the toast first means the toast awaited after revoking all is a new one.
        vm.clearToast()
        vm.requestRevokeAll(left)
        vm.confirmRevokeAll()
        awaitOnMain(vm.uiState, "none left") { s -> s.takeIf { it.items.isEmpty() && it.toast != null } }
        // Checks the server's own list as well as the view-model state.
        assertTrue(runBlocking { backend.repository.listPhotographerOriginalUploads() }.items.isEmpty())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
