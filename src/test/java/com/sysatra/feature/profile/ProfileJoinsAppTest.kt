/*
 * Covers four Profile flows against the StandInBackend server: immediate account deletion, the
 * family join-request count kept by FamilyPendingJoinSync, joining a custom group by code from the
 * Groups hub screen, and the actions offered to a plain family member. Two tests render real
 * Compose screens hosted through ComposeHostActivityRule, so that rule must wrap the compose rule.
 * Accounts are switched by signing in with fresh phone digits, and the account signed in at each
 * call decides what the server allows or returns.
 */
package com.sysatra.feature.profile

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.FamilySummary
import com.sysatra.feature.albums.AlbumsToast
import com.sysatra.feature.albums.AlbumsViewModel
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.FamilyPendingJoinSync
import com.sysatra.feature.shared.InboxPendingCountStore
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Deleting the account at once, the family join-request count, and joining a group by code from the
 * Groups hub, against the stand-in server, through the app's Hilt view models where no MainActivity lives.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileJoinsAppTest {
    /**
     * Order 0 makes the host rule the outer one, applied before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    // Signed out before, and again after, so no later test starts MainActivity signed in.
    @Before
    @After
    fun signedOut() = runBlocking { backend.tokenStore.clearSession() }

    @Test
    fun immediateDeletionRemovesTheAccountAndSignsOutButARefusedRequestKeepsTheSession() {
        // Created before sign-in; its requests below still run for the account signed in
        // afterwards.
        val vm = appViewModel(AccountDeletionViewModel::class.java)
        val phone = StandInBackend.freshPhoneDigits()
        backend.signIn(phone)
        val userId = runBlocking { backend.tokenStore.getUserId() }
        var signedOut = false

        // The server refuses a blank confirmation: the notice shows and the session stays.
        vm.requestDeletion("", expectedWord = "") { signedOut = true }
        // Also waits for loading to end, so the session check next runs only after the failed call
        // has finished.
        awaitOnMain(vm.uiState, "refused") { it.notice?.takeIf { n -> n == AccountDeletionNotice.RequestFailed && !it.isLoading } }
        assertEquals(userId, runBlocking { backend.tokenStore.getUserId() })

        vm.selectMode(AccountDeletionMode.Immediate)
        // In Immediate mode, with the typed word matching the expected one, the request goes
        // through and the sign-out callback sets signedOut.
        vm.requestDeletion("DELETE", expectedWord = "DELETE") { signedOut = true }
        val done = awaitOnMain(vm.uiState, "done") { it.takeIf { s -> s.step == AccountDeletionStep.Done } }
        // submittedImmediate and the callback together show that the immediate path was taken and
        // the session ended.
        assertTrue(done.submittedImmediate && signedOut)
        assertNull(runBlocking { backend.tokenStore.getAccessToken() })
        // Nothing waits out a grace period: the number now signs up a new account.
        backend.signIn(phone)
        // A different user id shows that the old account was removed, not restored.
        assertNotEquals(userId, runBlocking { backend.tokenStore.getUserId() })
        // The new account reports the active deletion state.
        assertEquals("active", runBlocking { backend.repository.fetchDeletionStatus() }.state)
    }

    @Test
    fun theJoinRequestCountIsKeptForOwnersAndAdminsOnly() {
        // Built directly instead of through Hilt, so the counts start empty and only this test
        // writes them.
        val counts = InboxPendingCountStore()
        val sync = FamilyPendingJoinSync(backend.repository, backend.tokenStore, counts)
        val owner = StandInBackend.freshPhoneDigits()
        val member = StandInBackend.freshPhoneDigits()
        backend.signIn(owner)
        val family = runBlocking { backend.repository.createFamily("Lins") }
        backend.signIn(member)
        val memberId = runBlocking { backend.tokenStore.getUserId() }!!
        runBlocking { backend.repository.applyJoinFamily(family.inviteCode, null) }
        // A second, unnamed account also asks to join, so the owner has two pending requests.
        backend.signIn()
        runBlocking { backend.repository.applyJoinFamily(family.inviteCode, null) }

        // The owner, with no family stored yet: it is fetched and kept, and both requests count.
        backend.signIn(owner)
        // Removing the stored family checks that refreshPendingCount fetches the family itself and
        // saves it.
        runBlocking { backend.tokenStore.clearFamily() }
        runBlocking { sync.refreshPendingCount() }
        assertEquals(2, counts.familyPendingJoinCount.value)
        assertEquals("Lins", runBlocking { backend.tokenStore.getFamily() }?.name)
        runBlocking {
            val request = backend.repository.listJoinRequests(family.id).single { it.userId == memberId }
            // Approving the member leaves the other account's request pending; that is the one
            // request counted later for the admin.
            backend.repository.approveJoinRequest(family.id, request.id)
        }

        // A plain member sees no count; once made admin, the one request left counts.
        backend.signIn(member)
        runBlocking { sync.refreshPendingCount() }
        // Zero for a plain member, even though one request is still pending.
        assertEquals(0, counts.familyPendingJoinCount.value)
        backend.signIn(owner)
        runBlocking { backend.repository.updateMemberRole(family.id, memberId, "admin") }
        backend.signIn(member)
        runBlocking { sync.refreshPendingCount() }
        // The same pending request now counts, because the member's role is admin.
        assertEquals(1, counts.familyPendingJoinCount.value)

        // Signed out, the count is left as it was; without a family it is cleared.
        runBlocking { backend.tokenStore.clearSession() }
        runBlocking { sync.refreshPendingCount() }
        // Still 1 after sign-out: the count is not reset.
        assertEquals(1, counts.familyPendingJoinCount.value)
        backend.signIn()
        // The new account belongs to no family, so the count drops to 0.
        runBlocking { sync.refreshPendingCount() }
        assertEquals(0, counts.familyPendingJoinCount.value)
    }

    @Test
    fun theGroupsHubJoinsAGroupByCodeAndKeepsTheFamily() {
        backend.signIn()
        // The group is made by one account and the family by another, so the account that joins is
        // not yet in the group.
        val group = runBlocking { backend.repository.createCustomGroup("Hikers") }
        backend.signIn()
        val family = runBlocking { backend.repository.createFamily("Home") }
        // The family is also saved locally, so the final check can show that joining the group
        // left it in place.
        runBlocking { backend.tokenStore.saveFamily(FamilySummary(family.id, "Home", family.inviteCode, 1)) }
        val hub = appViewModel(GroupsHubViewModel::class.java)
        val albums = appViewModel(AlbumsViewModel::class.java)
        compose.setContent {
            GroupsHubScreen(onNavigateBack = {}, onNavigateToGroup = {}, onNavigateToMembership = {}, onNavigateToAlbum = { _, _ -> }, model = hub, albumsModel = albums)
        }

        // No groups yet: the empty state offers the join sheet.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Join")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Join").performClick()
        val applyJoin = context.getString(com.sysatra.feature.albums.R.string.albums_apply_join)
        // The code is typed in lower case, so the lookup must accept it whatever its case.
        compose.onNode(hasSetTextAction()).performTextInput(group.inviteCode.lowercase())
        // The same label is clicked twice: first to look up the code and show the preview, then to
        // ask to join.
        compose.onNode(hasText(applyJoin) and hasClickAction()).performClick()
        // The preview shows the group; it needs no approval, so asking joins it and the hub lists it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Hikers")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(applyJoin) and hasClickAction()).performClick()
        // Waits for both the listed group and the notice, since they may arrive in separate
        // emissions.
        awaitOnMain(hub.uiState, "joined") { s -> s.takeIf { it.groups.any { g -> g.id == group.id } && it.joinNotice != null } }
        assertEquals(AlbumsToast.Res(com.sysatra.feature.albums.R.string.albums_joined_group), hub.uiState.value.joinNotice)
        // The stored family id is the same after joining the group.
        assertEquals(family.id, runBlocking { backend.tokenStore.getFamily() }?.id)
    }

    @Test
    fun aPlainMembersFamilyPageOffersNeitherResetNorDissolve() {
        val owner = StandInBackend.freshPhoneDigits()
        val member = StandInBackend.freshPhoneDigits()
        backend.signIn(owner)
        val family = runBlocking { backend.repository.createFamily("Lins") }
        // signIn returns the new account's user id, which is used to find its join request.
        val memberId = backend.signIn(member)
        runBlocking { backend.repository.applyJoinFamily(family.inviteCode, null) }
        backend.signIn(owner)
        runBlocking {
            val request = backend.repository.listJoinRequests(family.id).single { it.userId == memberId }
            backend.repository.approveJoinRequest(family.id, request.id)
        }
        backend.signIn(member)
        // Clearing the stored family means the page starts without a local copy of it.
        runBlocking { backend.tokenStore.clearFamily() }
        val vm = appViewModel(FamilyHomeViewModel::class.java)
        compose.setContent { FamilyHomeScreen(onBack = {}, onOpenPrivacy = {}, onInvite = { _, _ -> }, viewModel = vm) }

        // Waits for both members to load, then for Compose to settle, before checking which
        // actions are shown.
        awaitOnMain(vm.uiState, "members") { s -> s.members.takeIf { it.size == 2 && !s.isLoading } }
        compose.waitForIdle()
        // Leave is offered while reset and dissolve are not, because this member is neither owner
        // nor admin.
        compose.onNodeWithText(context.getString(R.string.family_leave)).assertExists()
        compose.onNodeWithText(context.getString(R.string.family_reset_invite)).assertDoesNotExist()
        compose.onNodeWithText(context.getString(R.string.family_dissolve)).assertDoesNotExist()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before any test.
            StandInBackend.serverForApp()
        }
    }
}
