/*
 * Exercises an album's page through AlbumDetailViewModel and the Compose screens built on it, with
 * backend, repository, detail, models, compose and serverPhotos coming from AlbumPageFixture. Each
 * case signs in and sets up albums, memberships, invites and reactions through the repository. It
 * then takes a view model from detail and waits on its ui state with awaitOnMain. Cases with two
 * accounts switch sign-in between two fresh phone numbers and open the page after the owner signs
 * back in. Local photos are written straight into the view model's database and membership store,
 * and they need load() before the page shows them.
 */
package com.sysatra.feature.albums

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.sysatra.app.navigation.AlbumDetailRoute
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** An album's page through the app's own AlbumDetailViewModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AlbumDetailAppTest : AlbumPageFixture() {
    @Test
    fun theGridShowsTheAlbumsPhotosAndRemovingOneRemovesItOnTheServer() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Beach", visibility = "friends") }
        runBlocking { repository.addPhotosToAlbum(album.id, listOf("fp-a", "fp-b", "fp-c")) }
        val vm = detail(album.id)
        // Waits until loading has ended and all three photos are in the grid.
        val grid = awaitOnMain(vm.uiState, "grid") { state -> state.photos.takeIf { !state.isLoading && it.size == 3 } }
        assertEquals(setOf("fp-a", "fp-b", "fp-c"), grid.map { it.fingerprintId }.toSet())
        assertEquals("Beach", vm.uiState.value.album?.title)

        var removed = false
        // The wait needs both the callback flag and the grid shrunk to two photos.
        vm.removePhotoByFingerprint("fp-b") { removed = true }
        awaitOnMain(vm.uiState, "removed") { state -> state.takeIf { removed && state.photos.size == 2 } }
        assertEquals(setOf("fp-a", "fp-c"), serverPhotos(album.id))

        vm.setAlbumCover("fp-c")
        awaitOnMain(vm.uiState, "cover") { state -> state.album?.takeIf { it.coverFingerprintId == "fp-c" } }
    }

    @Test
    fun theOwnerRenamesTheAlbumAndManagesItsMembersInviteAndFamilyAccess() {
        val memberPhone = "+86" + StandInBackend.freshPhoneDigits()
        val ownerPhone = "+86" + StandInBackend.freshPhoneDigits()
        // The member signs in first to get a user id. The owner then makes the album and invite,
        // the member accepts, and the owner signs back in before the page opens.
        val memberId = backend.signIn(memberPhone)
        backend.signIn(ownerPhone)
        val album = runBlocking { repository.createMyAlbum(title = "Family trip", visibility = "friends") }
        val token = runBlocking { repository.createAlbumInvite(album.id).token }
        backend.signIn(memberPhone)
        runBlocking { repository.acceptAlbumInvite(token) }
        backend.signIn(ownerPhone)
        // The owner's family, which is given group access later on.
        val family = runBlocking { repository.createFamily("王家") }

        val vm = detail(album.id)
        val loaded = awaitOnMain(vm.uiState, "album") { state -> state.album?.takeIf { !state.isLoading } }
        // The surrounding spaces are trimmed, giving the title Family trip 2024 both in the state
        // and on the server. The loaded policies are passed back unchanged.
        vm.saveAlbumSettings("  Family trip 2024 ", loaded.policies!!)
        awaitOnMain(vm.uiState, "renamed") { state -> state.album?.takeIf { it.title == "Family trip 2024" && !state.isSavingAlbumSettings } }
        assertEquals("Family trip 2024", runBlocking { repository.listMyAlbums() }.single { it.id == album.id }.title)

        vm.showSharingSheet()
        // Waits for the sharing status once its loading has finished.
        val status = awaitOnMain(vm.uiState, "sharing") { state -> state.sharingStatus?.takeIf { !state.isSharingLoading } }
        assertTrue(status.participants.any { it.userId == memberId })
        assertTrue(status.invite!!.active)
        // The member is removed and then the invite is revoked; each step waits until the sharing
        // status shows it.
        vm.removeParticipant(memberId)
        awaitOnMain(vm.uiState, "member removed") { state -> state.sharingStatus?.takeIf { s -> s.participants.none { it.userId == memberId } } }
        vm.revokeInvite()
        awaitOnMain(vm.uiState, "invite revoked") { state -> state.sharingStatus?.takeIf { s -> s.invite?.active == false } }

        // The owner's family can be given access as viewers, and have it taken back.
        vm.setGroupAccessRole(family.id, "viewer")
        awaitOnMain(vm.uiState, "family access") { state -> state.groupAccessGrants.singleOrNull { it.groupId == family.id && it.role == "viewer" } }
        vm.revokeGroupAccess(family.id)
        // Done when no grant is left and no invite action is in progress; no sharing error may
        // remain.
        awaitOnMain(vm.uiState, "family access revoked") { state -> state.takeIf { it.groupAccessGrants.isEmpty() && !it.isInviteActionInProgress } }
        assertEquals(null, vm.uiState.value.sharingError)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPosterInviteIsDrawnPreviewedAndSharedAsAnImage() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Lake", visibility = "friends") }
        val vm = detail(album.id)
        awaitOnMain(vm.uiState, "album") { state -> state.album?.takeIf { !state.isLoading } }
        // The screen is composed so that the poster preview can be clicked below.
        compose.setContent { AlbumDetailScreen(onNavigateBack = {}, model = vm) }

        // The poster is drawn off-screen in the window of the activity that asks for it.
        compose.runOnUiThread { vm.shareInvite(compose.activity, AlbumInviteShareMode.Poster) }
        val poster = awaitOnMain(vm.uiState, "poster") { state -> state.invitePosterPreview?.takeIf { state.showInvitePosterPreview } }
        // The poster bitmap is 1080 by 1440 pixels.
        assertEquals(1080 to 1440, poster.width to poster.height)
        // hasClickAction narrows the match to the clickable share node with that text.
        compose.onNode(hasText(text(AlbumInvitePosterCopy.previewShareRes())) and hasClickAction()).performClick()
        awaitOnMain(vm.uiState, "preview closed") { state -> state.takeIf { !it.showInvitePosterPreview } }
        // Sharing the poster starts a chooser from the activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity?.action)
    }

    @Test
    fun theRouteRemovesAPhotoFromTheViewerOnlyAfterConfirming() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Garden", visibility = "private") }
        val vm = detail(album.id)
        // Two of this device's photos in the album, as the app's database and membership store keep them.
        runBlocking {
            // Media ids 21 and 22, with each id also used as its dateTakenMillis.
            vm.database.localAssetDao().upsertAll(
                listOf(21L, 22L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) },
            )
            // Membership holds the local asset id as a string, which is what localAssetId reads
            // back.
            vm.membershipStore.applyAdds(album.id, listOf("21", "22"))
        }
        // load() makes the page read the rows written above.
        vm.load()
        awaitOnMain(vm.uiState, "grid") { state -> state.photos.takeIf { it.size == 2 } }
        compose.setContent { AlbumDetailRoute(onNavigateBack = {}, model = vm) }
        // Several nodes may carry the title, so finding the first one is enough to show that the
        // route is on screen.
        compose.onAllNodesWithText("Garden").onFirst().assertExists()

        val photo = vm.uiState.value.photos.first { it.localAssetId == "22" }
        // The viewer opens on photo 22, the one removed later.
        compose.runOnUiThread { vm.openViewer(photo) }
        compose.onNodeWithText(text(com.sysatra.app.R.string.timeline_remove)).performClick()
        // Cancelling the confirmation leaves both photos in the album.
        compose.onNode(hasText(text(com.sysatra.app.R.string.menu_cancel)) and hasClickAction()).performClick()
        assertEquals(2, vm.uiState.value.photos.size)

        compose.onNodeWithText(text(com.sysatra.app.R.string.timeline_remove)).performClick()
        // Confirming removes photo 22 and closes the viewer, leaving only photo 21.
        compose.onNode(hasText(text(com.sysatra.app.R.string.photo_viewer_dialog_remove_photo)) and hasClickAction()).performClick()
        val left = awaitOnMain(vm.uiState, "removed from viewer") { state -> state.photos.takeIf { !state.showPhotoViewer && it.size == 1 } }
        assertEquals("21", left.single().localAssetId)
    }

    @Test
    fun aFriendsReactionFliesOverThePhotoOnceTheSharedAlbumIsOpened() {
        val memberPhone = "+86" + StandInBackend.freshPhoneDigits()
        val ownerPhone = "+86" + StandInBackend.freshPhoneDigits()
        backend.signIn(memberPhone)
        backend.signIn(ownerPhone)
        val album = runBlocking { repository.createMyAlbum(title = "Pets", visibility = "friends") }
        runBlocking { repository.addPhotosToAlbum(album.id, listOf("fp-r")) }
        // The member accepts the owner's invite and reacts to fp-r with a heart. The owner then
        // signs back in to open the album.
        val token = runBlocking { repository.createAlbumInvite(album.id).token }
        backend.signIn(memberPhone)
        runBlocking {
            repository.acceptAlbumInvite(token)
            repository.postAlbumReaction(album.id, "fp-r", "heart")
        }
        backend.signIn(ownerPhone)

        val vm = detail(album.id)
        awaitOnMain(vm.uiState, "album") { state -> state.album?.takeIf { !state.isLoading } }
        // The overlay gets its own view model from the shared models.
        val danmaku = models!![ReactionDanmakuViewModel::class.java]
        compose.setContent { ReactionDanmakuOverlay(album.id, "fp-r", model = danmaku) }
        // Waits up to 15 seconds for the heart emoji to appear on screen.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("❤️").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theDescriptionSheetSavesAndDeletesAndTheMosaicEntryExplainsASmallAlbum() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Notes", visibility = "friends") }
        val vm = detail(album.id)
        awaitOnMain(vm.uiState, "album") { state -> state.album?.takeIf { !state.isLoading } }
        compose.setContent { AlbumDetailScreen(onNavigateBack = {}, model = vm) }
        compose.runOnUiThread { vm.showDescriptionSheet() }

        // The sheet's text field is found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("Our first snow")
        compose.onNodeWithText(text(AlbumDescriptionCopy.saveRes())).performClick()
        // Saved once the album has a description and the sheet has closed.
        awaitOnMain(vm.uiState, "saved") { state -> state.takeIf { it.hasAlbumDescription && !it.showDescriptionSheet } }
        assertEquals("Our first snow", runBlocking { repository.getAlbumDescription(album.id) }.text)

        compose.runOnUiThread { vm.showDescriptionSheet() }
        compose.onNodeWithText(text(AlbumDescriptionCopy.deleteRes())).performClick()
        awaitOnMain(vm.uiState, "deleted") { state -> state.takeIf { !it.hasAlbumDescription && !it.showDescriptionSheet } }
        // After deleting, the server returns an empty description text.
        assertEquals("", runBlocking { repository.getAlbumDescription(album.id) }.text)

        // The mosaic entry of an album under nine photos says why there is no mosaic, and closes.
        compose.runOnUiThread { vm.showMosaicSheet() }
        // The album holds no photos, so the mosaic sheet shows the below-minimum message.
        compose.onNodeWithText(text(AlbumMosaicCopy.poolBelowMinimumRes())).assertExists()
        compose.onNodeWithText(text(com.sysatra.app.R.string.albums_mosaic_done)).performClick()
        awaitOnMain(vm.uiState, "mosaic closed") { state -> state.takeIf { !it.showMosaicSheet } }
    }

    @Test
    fun exportCountsPhotosThatNeedTheirOriginalAndLocalPhotosNeedPhotoAccess() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Export", visibility = "friends") }
        runBlocking { repository.addPhotosToAlbum(album.id, listOf("fp-e1", "fp-e2")) }
        val vm = detail(album.id)
        awaitOnMain(vm.uiState, "grid") { state -> state.allPhotos.takeIf { it.size == 2 } }

        // Photos only on the server cannot be copied before their original is fetched.
        vm.showExportSheet()
        vm.exportTo(AlbumExportTarget.AutoFolder("Export"))
        val done = awaitOnMain(vm.uiState, "export done") { it.exportPhase as? AlbumExportPhase.Done }
        // Both photos exist only on the server, so both count as needing their original and
        // nothing is added.
        assertEquals(AlbumExportSummary(added = 0, alreadyExists = 0, needsOriginal = 2, failed = 0, targetFolderName = "Export"), done.summary)

        // A photo of this device needs read access to the library first; the sheet closes with the error.
        runBlocking {
            vm.database.localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 71, uri = "content://media/external/images/media/71", dateTakenMillis = 1)))
            vm.membershipStore.applyAdds(album.id, listOf("71"))
        }
        // load() brings in local photo 71, making three photos.
        vm.load()
        awaitOnMain(vm.uiState, "local photo") { state -> state.allPhotos.takeIf { it.size == 3 } }
        vm.showExportSheet()
        vm.exportTo(AlbumExportTarget.AutoFolder("Export"))
        // The failure is awaited only once the sheet has also closed.
        val failed = awaitOnMain(vm.uiState, "export refused") { state -> (state.exportPhase as? AlbumExportPhase.Failed)?.takeIf { !state.showExportSheet } }
        assertEquals(AlbumsError.Res(AlbumExportCopy.permissionDeniedRes()), failed.error)
    }

    @Test
    fun findMoreScansTheLibraryAgainWhenOpenedAgain() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Picks", visibility = "friends") }
        val page = detail(album.id)
        val lastYear = LocalDate.now().year - 1
        // 15 June of last year at local midnight, which is inside the year the rule names.
        val taken = LocalDate.of(lastYear, 6, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val photo = { id: Long -> LocalAssetEntity(mediaId = id, uri = "content://media/external/images/media/$id", dateTakenMillis = taken, indexedAt = 1) }
        runBlocking { page.database.localAssetDao().upsertAll(listOf(photo(91))) }
        val findMore = models!![AlbumFindMoreViewModel::class.java]
        val rule = SmartAlbumRuleParser.parse("$lastYear 年的照片")!!.rule
        // Toggling open removes the sheet from composition and brings it back, which is what must
        // start a new scan.
        var open by mutableStateOf(true)
        compose.setContent {
            if (open) AlbumFindMoreSheet(album.id, "Picks", rule, emptyList(), emptySet(), emptySet(), true, true, false, null, {}, { _, _ -> }, viewModel = findMore)
        }
        // The first scan lists photo 91.
        awaitOnMain(findMore.uiState, "first scan") { state -> state.candidates.takeIf { !state.isLoading && it.isNotEmpty() } }
        compose.runOnUiThread { open = false }
        compose.waitForIdle()
        // A photo of the rule's year arrives while the sheet is closed; the next opening lists it.
        runBlocking { page.database.localAssetDao().upsertAll(listOf(photo(92))) }
        compose.runOnUiThread { open = true }
        compose.waitForIdle()
        // Photos 91 and 92 both match, so the second scan lists two candidates.
        awaitOnMain(findMore.uiState, "second scan") { state -> state.candidates.takeIf { !state.isLoading && it.size == 2 } }
    }

    @Test
    fun aFailedImportStopsTheSheetsSpinner() {
        backend.signIn()
        val album = runBlocking { repository.createMyAlbum(title = "Picks", visibility = "friends") }
        detail(album.id)
        val import = models!![AlbumImportViewModel::class.java]
        val rule = SmartAlbumRuleParser.parse("${LocalDate.now().year - 1} 年的照片")!!.rule
        // The submitting flag the sheet receives from its caller, changed by hand below.
        var submitting by mutableStateOf(false)
        compose.setContent { AlbumImportSheet(album.id, "Picks", rule, emptySet(), {}, {}, submitting, null, viewModel = import) }
        // The scan must reach the confirm phase before submitting starts.
        awaitOnMain(import.uiState, "scan") { state -> state.takeIf { it.phase == AlbumImportPhase.Confirm } }
        compose.runOnUiThread { submitting = true }
        compose.waitForIdle()
        // The import failed: the page stops submitting with no count.
        compose.runOnUiThread { submitting = false }
        compose.waitForIdle()
        // No node still shows the submitting text.
        compose.onAllNodesWithText(text(AlbumImportCopy.submittingRes())).assertCountEquals(0)
    }

    /**
     * Resolves a string resource with the fixture's context.
     */
    private fun text(id: Int) = context.getString(id)

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
