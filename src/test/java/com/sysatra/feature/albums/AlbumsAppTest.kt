/*
 * Exercises the Albums tab through AlbumsViewModel and one Compose screen, signed in against the
 * StandInBackend server. It covers creating and deleting albums, the rolling album with cloud
 * sync, joining by family code or album invite, the unseen badge, and dismissed recommendations.
 * Before each test the session and the cloud sync preference are cleared and the device is put
 * online; afterwards the models are cleared and the main looper is drained. Most tests seed
 * through backend.repository, act on the view model, await a uiState condition on the main thread,
 * then check the server. Two tests build a second AlbumsHiltViewModels to see what carries over to
 * a new session.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sysatra.feature.auth.ComposeHostActivityRule
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.common.InviteInputFormat
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Albums tab through the app's own AlbumsViewModel, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AlbumsAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    /**
     * JUnit makes a new instance for each test, so each test gets its own models.
     */
    private val models = AlbumsHiltViewModels(context)

    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun signedOutAndOnline() {
        runBlocking {
            AuthTokenStore(context).clearSession()
            // Cleared so cloud sync starts off unless a test turns it on.
            AlbumCloudSyncPreferenceStore(context).clearForTests()
        }
        deviceOnline(context)
    }

    @After
    fun leave() {
        models.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until loading has ended and the displayed list passes pick, then returns that list.
     */
    private fun AlbumsViewModel.awaitAlbums(what: String, pick: (List<AlbumDto>) -> Boolean) =
        awaitOnMain(uiState, what) { state -> state.displayAlbums.takeIf { !state.isLoading && pick(it) } }

    @Test
    fun theTabListsMyAlbumsCreatesOneAndDeletesIt() {
        backend.signIn()
        // Created before the view model exists, so the first load has to list it.
        val existing = runBlocking { backend.repository.createMyAlbum(title = "Summer") }
        val vm = models[AlbumsViewModel::class.java]
        vm.awaitAlbums("server album listed") { albums -> albums.any { it.id == existing.id } }

        // A shared album gets its server shell at once; a private one stays on the device while cloud sync is off.
        var created: AlbumDto? = null
        // The title is padded on purpose; the next assertion shows it is trimmed to "Trip".
        vm.createManualAlbum("  Trip  ", "friends") { created = it }
        val trip = awaitOnMain(vm.uiState, "created album") { created }
        assertEquals("Trip", trip.title)
        assertTrue(runBlocking { backend.repository.listMyAlbums() }.any { it.id == trip.id && it.title == "Trip" })
        created = null
        vm.createManualAlbum("Diary", "private") { created = it }
        val diary = awaitOnMain(vm.uiState, "private album") { created }
        assertTrue(runBlocking { backend.repository.listMyAlbums() }.none { it.id == diary.id })
        // Refresh brings the local-only album into displayAlbums.
        vm.refresh()
        vm.awaitAlbums("private album listed") { albums -> albums.any { it.id == diary.id && it.title == "Diary" } }

        vm.deleteAlbum(existing)
        // The toast carries the deleted album's title as its format argument.
        awaitOnMain(vm.uiState, "deleted toast") { it.toast?.takeIf { t -> t == AlbumsToast.Res(R.string.albums_deleted_named, listOf("Summer")) } }
        // Filtering to the two ids ignores any other albums the account holds, so the result must
        // be exactly trip.
        assertEquals(listOf(trip.id), runBlocking { backend.repository.listMyAlbums() }.map { it.id }.filter { it == trip.id || it == existing.id })
        vm.awaitAlbums("deleted album gone") { albums -> albums.none { it.id == existing.id } }
    }

    @Test
    fun withCloudSyncOnTheRollingAlbumGetsOneServerShellAcrossSessions() {
        // Turned on before sign-in, so the first load already runs with sync on.
        runBlocking { AlbumCloudSyncPreferenceStore(context).setEnabled(true) }
        backend.signIn()
        models[AlbumsViewModel::class.java].awaitAlbums("rolling album") { albums -> albums.any { it.type == "rolling" } }
        // The models are cleared and rebuilt so the tab loads again as a new session would.
        models.clear()
        val again = AlbumsHiltViewModels(context)
        try {
            again[AlbumsViewModel::class.java].awaitAlbums("second load") { it.isNotEmpty() }
        } finally {
            again.clear()
        }
        // Two loads still leave exactly one rolling album on the server.
        assertEquals(1, runBlocking { backend.repository.listMyAlbums() }.count { it.type == "rolling" })
    }

    @Test
    fun aFamilyCodeAsksToJoinAndAnUnknownCodeShowsAnError() {
        backend.signIn()
        val family = runBlocking { backend.repository.createFamily("王家") }
        // The second signIn moves to another account, and that account asks to join.
        backend.signIn()
        val vm = models[AlbumsViewModel::class.java]

        // A code with no match ends in an error.
        vm.resolveJoinInvite("zzzz zzzz") { }
        // The error is accepted only once joining has stopped.
        awaitOnMain(vm.uiState, "join error") { it.joinInvite.error?.takeIf { _ -> !it.isJoiningAlbum } }

        // The family's code still resolves in lower case.
        vm.resolveJoinInvite(family.inviteCode.lowercase()) { }
        awaitOnMain(vm.uiState, "family preview") { it.joinInvite.takeIf { j -> j.phase == JoinInvitePhase.FamilyPreview } }
        // A family needs its owner's approval, so the request waits.
        vm.applyJoinInvite("  ") { }
        awaitOnMain(vm.uiState, "pending request") { it.joinInvite.takeIf { j -> j.phase == JoinInvitePhase.Pending } }
        // The joining account has no family yet.
        assertEquals(null, runBlocking { backend.repository.fetchMyFamily() })
    }

    @Test
    fun anAlbumsInviteCodeTypedAsShownJoinsTheAlbumAndOpensIt() {
        backend.signIn()
        val album = runBlocking { backend.repository.createMyAlbum(title = "Reunion", visibility = "friends") }
        val token = runBlocking { backend.repository.createAlbumInvite(album.id).token }
        backend.signIn()
        val vm = models[AlbumsViewModel::class.java]
        var opened: AlbumDto? = null

        // Typed lower case with the space the poster shows ("ABCD EFGH").
        vm.resolveJoinInvite(InviteInputFormat.formatAlbumToken(token).lowercase()) { opened = it }
        // The callback receives the joined album, which must also appear in the member's shared
        // list.
        assertEquals(album.id, awaitOnMain(vm.uiState, "joined album opened") { opened }.id)
        assertTrue(runBlocking { backend.repository.listSharedAlbums() }.any { it.id == album.id })
    }

    @Test
    fun photosAddedToASharedAlbumBadgeTheTabUntilAllAreMarkedSeen() {
        val memberPhone = "+86" + StandInBackend.freshPhoneDigits()
        backend.signIn()
        val album = runBlocking { backend.repository.createMyAlbum(title = "Cousins", visibility = "friends") }
        // These photos are added before the member joins, and they raise the badge for the member.
        runBlocking { backend.repository.addPhotosToAlbum(album.id, listOf("fp-1", "fp-2")) }
        val token = runBlocking { backend.repository.createAlbumInvite(album.id).token }
        backend.signIn(memberPhone)
        runBlocking { backend.repository.acceptAlbumInvite(token) }

        val badge = models[AlbumsTabBadgeViewModel::class.java]
        val vm = models[AlbumsViewModel::class.java]
        vm.awaitAlbums("shared album listed") { albums -> albums.any { it.id == album.id } }
        // Waits for the badge to show first, so the check after marking sees a real change.
        awaitOnMain(badge.hasUnseen, "badge") { it.takeIf { shown -> shown } }
        vm.markAllSharedAlbumsSeen()
        awaitOnMain(badge.hasUnseen, "badge cleared") { it.takeIf { shown -> !shown } }
    }

    @Test
    fun theAllAlbumsListOpensTheTappedAlbum() {
        backend.signIn()
        val album = runBlocking { backend.repository.createMyAlbum(title = "Skiing", visibility = "friends") }
        val vm = models[AlbumsViewModel::class.java]
        vm.awaitAlbums("album listed") { albums -> albums.any { it.id == album.id } }
        var opened: AlbumDto? = null
        compose.setContent { AlbumAllAlbumsScreen(onNavigateBack = {}, onNavigateToAlbumDetail = { opened = it }, model = vm) }
        // Finds the album's row by its title.
        compose.onNodeWithText("Skiing").performClick()
        assertEquals(album.id, awaitOnMain(vm.uiState, "opened album") { opened }.id)
    }

    @Test
    fun aRecentMonthRecommendationStaysDismissedAcrossSessionsUntilUndone() {
        backend.signIn()
        val vm = models[AlbumsViewModel::class.java]
        // The opening pass ends first, so only the refresh below brings the recommendation.
        awaitOnMain(vm.uiState, "first pass") { state -> state.takeIf { !it.isLoading && it.coverVersion > 0 } }
        // Twelve photos are taken 1 to 12 hours before now (it × 3,600,000 ms), all within the
        // last 28 days.
        val now = System.currentTimeMillis()
        runBlocking {
            vm.database.localAssetDao().upsertAll(
                (1L..12L).map { LocalAssetEntity(mediaId = 100 + it, uri = "content://media/external/images/media/${100 + it}", dateTakenMillis = now - it * 3_600_000, indexedAt = 1) },
            )
        }
        vm.refresh()
        // "time:28d" is the key of the recent-month recommendation.
        val reco = awaitOnMain(vm.uiState, "recommendation") { state -> state.recommendations.firstOrNull { it.stableKey == "time:28d" } }

        vm.dismissRecommendation(reco, RecommendationDismissReason.ThisTime)
        // Waits for the undo entry and for the key to leave the list.
        awaitOnMain(vm.uiState, "dismissed") { state -> state.dismissUndo?.takeIf { state.recommendations.none { it.stableKey == reco.stableKey } } }
        val again = AlbumsHiltViewModels(context)
        try {
            val later = again[AlbumsViewModel::class.java]
            // Recommendations come with the list's network pass, which also bumps the cover version.
            val loaded = awaitOnMain(later.uiState, "next session") { state -> state.takeIf { !it.isLoading && it.coverVersion > 0 } }
            // The dismissal still holds there.
            assertTrue(loaded.recommendations.none { it.stableKey == reco.stableKey })
        } finally {
            again.clear()
        }

        // Undo runs on the first models, which still hold dismissUndo, and brings the key back.
        vm.undoDismissRecommendation()
        awaitOnMain(vm.uiState, "restored") { state -> state.recommendations.firstOrNull { it.stableKey == reco.stableKey } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
