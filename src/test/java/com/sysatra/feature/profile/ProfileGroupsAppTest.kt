/*
 * Drives the groups view models end to end against the StandInBackend server. One test takes a
 * custom group from creation through a join request, approval, a role change, a rename, a role
 * change on a member already removed, and dissolution. The other renders the family invite poster
 * and shares it. Signing in through backend switches which account the same view model instances
 * act for, so each sign-in must come before the calls that depend on it. Results are awaited on
 * state flows through awaitOnMain, not read straight after a call, because the view models answer
 * asynchronously.
 */
package com.sysatra.feature.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sysatra.feature.shared.appViewModel
import java.io.File
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.profile.invite.FamilyInvitePosterPreviewViewModel
import com.sysatra.feature.profile.invite.FamilyInviteShareService
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Groups hub, custom group detail and the family invite poster, through the app's own Hilt view
 * models (where no MainActivity lives while signed in) and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileGroupsAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    /**
     * Each test starts signed out, so no session carries over from an earlier test.
     */
    @Before
    fun signedOut() = runBlocking { backend.tokenStore.clearSession() }

    @Test
    fun aCustomGroupIsCreatedJoinedManagedAndDissolved() {
        // The hub is created before anyone signs in; its later calls still act for whoever is
        // signed in when they run.
        val hub = appViewModel(GroupsHubViewModel::class.java)
        val owner = StandInBackend.freshPhoneDigits()
        val joiner = StandInBackend.freshPhoneDigits()
        backend.signIn(joiner)
        // The joiner signs in first only to get an account; the owner signs in last, so the
        // owner's session is the active one for the hub's calls.
        backend.signIn(owner)

        var created = false
        // A blank name must create nothing: the wait below passes only with exactly one group,
        // named from the trimmed second call.
        hub.createGroup("   ") { created = true }
        hub.createGroup("  Hikers  ") { created = true }
        // created keeps an already loaded empty list from passing; singleOrNull keeps the wait
        // going if the blank name had also made a group.
        val group = awaitOnMain(hub.uiState, "group") { s -> s.groups.singleOrNull()?.takeIf { created } }
        assertEquals("Hikers", group.name)
        // The hub lists custom groups only, not the family.
        runBlocking { backend.repository.createFamily("Home") }
        hub.refresh()
        // Waits for loading to end, so the list checked next is the refreshed one rather than the
        // state before refresh.
        awaitOnMain(hub.uiState, "reload") { s -> s.groups.takeIf { !s.isLoading } }
        assertEquals(listOf("Hikers"), hub.uiState.value.groups.map { it.name })

        // The owner turns on approval; then someone asks to join with the invite code.
        val detail = appViewModel(CustomGroupDetailViewModel::class.java, "groupId" to group.id)
        detail.refresh()
        // membersLoaded must also be true, so the approval switch acts on a fully loaded detail.
        awaitOnMain(detail.uiState, "detail") { it.group?.takeIf { _ -> it.membersLoaded } }
        detail.setRequireApproval(true)
        awaitOnMain(detail.uiState, "approval on") { it.group?.takeIf { g -> g.requireApproval } }
        backend.signIn(joiner)
        // Captured while the joiner is signed in, to match the join request and the member entry
        // later.
        val joinerId = runBlocking { backend.tokenStore.getUserId() }!!
        runBlocking { backend.repository.applyJoinFamily(group.inviteCode, "let me in") }
        backend.signIn(owner)
        detail.refresh()
        // The request appears only after a refresh made under the owner's session.
        val request = awaitOnMain(detail.uiState, "join request") { it.pendingRequests.singleOrNull() }
        assertEquals(joinerId, request.userId)
        detail.approveRequest(request.id)
        // Both conditions must hold: approval adds the member and empties the pending list.
        awaitOnMain(detail.uiState, "two members") { s -> s.members.takeIf { it.size == 2 && s.pendingRequests.isEmpty() } }

        detail.updateMemberRole(joinerId, "admin")
        awaitOnMain(detail.uiState, "admin") { s -> s.members.firstOrNull { it.userId == joinerId && it.role == "admin" && !s.isLoading } }
        // The role change reloads the group in the background, raising no busy state: let that reload land
        // before the rename, which it would otherwise put back (on a busy machine).
        var rounds = 0
        // rounds counts the times the predicate is evaluated; it passes only on the 21st, which
        // gives the background reload time to land.
        awaitOnMain(detail.uiState, "the role's reload") { s -> s.takeIf { ++rounds > 20 } }
        detail.renameGroup("  Trail  ")
        awaitOnMain(detail.uiState, "renamed") { s -> s.group?.takeIf { it.name == "Trail" } }
        // A member who is gone already: the notice says so and the list is reloaded (not rolled back).
        runBlocking { backend.repository.removeGroupMember(group.id, joinerId) }
        val notices = mutableListOf<CustomGroupNotice?>()
        // Keeps every notice the state emits, so the check below does not rely on the notice still
        // being in the state when the wait samples it.
        val watch = CoroutineScope(Dispatchers.Main.immediate).launch { detail.uiState.collect { notices += it.notice } }
        detail.updateMemberRole(joinerId, "member")
        // An earlier action's reload may still land meanwhile; the notice is what tells this one's answer.
        awaitOnMain(detail.uiState, "notice and reload") { s -> s.members.singleOrNull()?.takeIf { !s.isLoading && CustomGroupNotice.MemberGone in notices } }
        // Cancelled here so the collector does not outlive this step on the main dispatcher.
        watch.cancel()

        detail.dissolveGroup()
        awaitOnMain(detail.uiState, "back") { it.shouldNavigateBack.takeIf { back -> back } }
        // Checked on the server rather than in the view model: the dissolved group's id must be
        // absent from listMyGroups.
        assertTrue(runBlocking { backend.repository.listMyGroups() }.none { it.id == group.id })
    }

    @Test
    fun theInvitePosterRendersAndIsSharedAsAJpeg() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            val vm = appViewModel(FamilyInvitePosterPreviewViewModel::class.java)
            // configure and share take a live activity, so MainActivity is launched for this test.
            app.onActivity { vm.configure("Lins", "AB12CD34", it) }
            // Requires both a bitmap and canShare, so share is not called before the poster is
            // ready.
            val poster = awaitOnMain(vm.uiState, "poster") { s -> s.posterBitmap?.takeIf { s.canShare } }
            assertEquals(FamilyInviteShareService.POSTER_WIDTH_PX to FamilyInviteShareService.POSTER_HEIGHT_PX, poster.width to poster.height)
            // familyInviteURL is expected to drop the spaces in the code before building the link.
            assertEquals("https://family-invite.example/join/AB12CD34", FamilyInviteShareService.familyInviteURL("AB 12CD 34"))

            lateinit var activity: MainActivity
            app.onActivity { activity = it }
            vm.share(activity)
            // Robolectric's activity shadow records the chooser instead of launching it; the wait
            // repeats until the shadow reports a started activity.
            val chooser = awaitOnMain(vm.uiState, "chooser") { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the real send intent, which carries the JPEG's content Uri in
            // EXTRA_STREAM.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("image/jpeg", send.type)
            val jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("${context.packageName}.fileprovider", jpeg.authority)
            // The Uri's last path segment names the file under invite_share, in the external cache
            // or, when there is none, the internal cache.
            val written = File(context.externalCacheDir ?: context.cacheDir, "invite_share/${jpeg.lastPathSegment}")
            assertTrue(written.length() > 0)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before the first test creates any view model.
            StandInBackend.serverForApp()
        }
    }
}
