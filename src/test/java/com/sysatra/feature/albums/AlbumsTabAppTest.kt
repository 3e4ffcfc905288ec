package com.sysatra.feature.albums

import android.app.Application
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.R as AppR
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.app.navigation.awaitPhoto
import com.sysatra.feature.common.R as CommonR
import com.sysatra.feature.common.ShareVideoDownloadService
import com.sysatra.feature.common.ShareVideoDurationFormatter
import com.sysatra.feature.mosaic.R as MosaicR
import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.timeline.R as TimelineR
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.shared.EventAlbumAutoCollectPreviewStore
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore
import com.sysatra.feature.shared.R as SharedR
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.timeline.FakeMediaStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Albums tab, the add-photos sheet, shared albums and event-album previews, from the main tabs of a signed-in account. */
@RunWith(RobolectricTestRunner::class)
class AlbumsTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    init {
        // Two device photos, indexed.
        FakeMediaStore.installJpegs(51, 52)
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            database.localAssetDao().upsertAll(
                listOf(51L, 52L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it, indexedAt = 1, serverFingerprintId = "fp-$it") },
            )
        }
        database.close()
    }

    /** Another account's album and its invite code, made before the tabs sign in an account of their own. */
    private val othersAlbumInvite = StandInBackend(context).run {
        signIn()
        runBlocking { repository.createAlbumInvite(repository.createMyAlbum(title = "Reunion", visibility = "friends").id).token }
    }

    @get:Rule
    val app = SignedInTabs()

    private fun text(id: Int) = context.getString(id)

    private fun waitForText(text: String) = app.compose.waitUntil(20_000) { app.compose.waitForIdle(); app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A new shared album [title] holding my device photo 51: its page, then its menu's [item]. */
    private fun openMenuItemOfAlbumWithMyPhoto(title: String, item: String) {
        runBlocking { app.backend.repository.run { addPhotosToAlbum(createMyAlbum(title = title, visibility = "friends").id, listOf("fp-51")) } }
        openAlbum(title)
        // The page has loaded the album (a menu opened before would close as the page redraws).
        waitForText(text(R.string.album_detail_add_photos))
        app.compose.onNodeWithContentDescription(text(AppR.string.common_menu)).performClick()
        waitForText(item)
        app.compose.onNodeWithText(item).performScrollTo().performClick()
    }

    /** Albums tab, then the album titled [title]. */
    private fun openAlbum(title: String) {
        app.compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
        waitForText(title)
        app.compose.onAllNodesWithText(title).onFirst().performClick()
    }

    /** Albums tab, then a new album titled [title] made there: its page opens (a private album stays on this device). */
    private fun createAlbumInTheTab(title: String) {
        val compose = app.compose
        compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
        compose.onNodeWithContentDescription(text(R.string.albums_create_album)).performClick()
        compose.onNodeWithText(AlbumCreateCopy.CREATE_MENU_MANUAL).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(title)
        compose.onNode(hasText(text(R.string.albums_create)) and hasClickAction()).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(text(R.string.albums_back)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aNewAlbumCreatedFromTheTabIsListedWhenComingBack() {
        val compose = app.compose
        createAlbumInTheTab("Trip to Hangzhou")
        // Back on the tab, the album is listed.
        compose.onAllNodesWithContentDescription(text(R.string.albums_back)).onFirst().performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithContentDescription(text(R.string.albums_back)).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Trip to Hangzhou").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** The create menu's 从系统相簿导入: the device's Camera album becomes an album of mine holding its photos. */
    @Test
    fun aDeviceAlbumImportedFromTheCreateMenuHoldsItsPhotos() {
        FakeMediaStore.images = FakeMediaStore.images.map { it + mapOf(MediaStore.MediaColumns.BUCKET_ID to 7, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to "Camera") }
        val compose = app.compose
        compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
        compose.onNodeWithContentDescription(text(R.string.albums_create_album)).performClick()
        compose.onNodeWithText(AlbumCreateCopy.CREATE_MENU_IMPORT_SYSTEM).performClick()
        waitForText("Camera")
        compose.onNodeWithText("Camera").performClick()
        compose.onNodeWithText(text(R.string.albums_create_import_system)).performClick()
        // The new album's page opens.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(text(R.string.albums_back)).fetchSemanticsNodes().isNotEmpty() }
        val album = runBlocking { app.backend.repository.listMyAlbums() }.single { it.title == "Camera" }
        assertEquals(setOf("fp-51", "fp-52"), runBlocking { app.backend.repository.listAlbumPhotos(album.id).items }.map { it.fingerprintId }.toSet())
    }

    @Test
    fun theAddPhotosSheetOfAnAlbumShowsAPreviewedPhotosInfo() {
        runBlocking { app.backend.repository.createMyAlbum(title = "Harbour", visibility = "friends") }
        val compose = app.compose
        openAlbum("Harbour")
        waitForText(text(R.string.album_detail_add_photos))
        compose.onNodeWithText(text(R.string.album_detail_add_photos)).performClick()
        val preview = text(R.string.albums_preview_photo_a11y)
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(preview).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(preview).onFirst().performClick()
        compose.onNode(hasText(text(AlbumAddPhotosCopy.previewInfoRes())) and hasClickAction()).performClick()
        val taken = text(R.string.album_add_photos_preview_info_taken)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(taken, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.album_add_photos_preview_info_done)).performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(taken, substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theSharedAlbumsListFromTheTabsMenuOpensAnAlbumSharedWithMe() {
        runBlocking { app.backend.repository.acceptAlbumInvite(othersAlbumInvite) }
        val compose = app.compose
        compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
        compose.onAllNodesWithContentDescription(text(R.string.albums_more)).onFirst().performClick()
        compose.onNodeWithText(text(SharedR.string.shared_list_title)).performClick()
        waitForText(text(SharedR.string.shared_gate_cta))
        compose.onNode(hasText(text(SharedR.string.shared_gate_cta)) and hasClickAction()).performClick()
        waitForText("Reunion")
        compose.onNodeWithText("Reunion").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(text(R.string.albums_back)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun photosCollectedForAnEventAlbumWaitInThePreviewUntilConfirmed() {
        val album = runBlocking { app.backend.repository.createMyAlbum(title = "Lake trip", visibility = "friends") }
        val compose = app.compose
        compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
        waitForText("Lake trip")
        // Both photos were collected for the album with "preview first" on (the default), before the coordinator starts.
        val collect = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).eventAlbumAutoCollectCoordinator()
        val account = runBlocking { AuthTokenStore(context).getUserId() }
        runBlocking { collect.bindAccount(account) }
        EventAlbumAutoCollectSettingsStore(context).apply { useAccount(account) }.save(EventAlbumAutoCollectSettings(), album.id)
        EventAlbumAutoCollectPreviewStore(context).savePending(album.id, listOf("51", "52"))
        runBlocking { collect.start() }
        val confirm = context.getString(EventAlbumCopy.previewConfirmAddRes(), 2)
        compose.waitUntil(20_000) {
            runBlocking { collect.drainNow(setOf("51")) }
            compose.onAllNodesWithText(confirm).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(confirm).performClick()
        compose.waitUntil(20_000) { collect.previewPendingLocalIds(album.id).isEmpty() && compose.onAllNodesWithText(confirm).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theAlbumMenuOpensTheOriginalRequestsInboxOfAnAlbumWithMyPhotos() {
        openMenuItemOfAlbumWithMyPhoto("Pier", text(R.string.albums_original_inbox))
        waitForText(text(SharedR.string.shared_original_request_inbox_title))
    }

    /** An album with one of my device photos: the menu's mosaic asks to fill from the library, then previews it. */
    @Test
    fun theAlbumMenusMosaicFillsASmallAlbumFromTheLibraryInThePreview() {
        openMenuItemOfAlbumWithMyPhoto("Dune", text(R.string.albums_mosaic))
        val compose = app.compose
        waitForText(text(MosaicR.string.mosaic_expand_continue))
        compose.onNodeWithText(text(MosaicR.string.mosaic_expand_continue)).performClick()
        // The preview has composed the library's two photos: too few for a mosaic, it says so.
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(text(MosaicR.string.mosaic_degrade_pool_below)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** An album with one of my device photos: the menu's export offers its targets, and the album's own folder takes a copy. */
    @Test
    fun theAlbumMenusExportCopiesMyPhotoIntoTheAlbumsFolderOfTheGallery() {
        openMenuItemOfAlbumWithMyPhoto("Lagoon", text(AlbumExportCopy.menuExportRes()))
        waitForText(text(AlbumExportCopy.targetAutoSubtitleRes()))
        app.compose.onNodeWithText(text(AlbumExportCopy.targetAutoSubtitleRes())).performClick()
        waitForText(context.getString(AlbumExportCopy.doneTitleRes(), 1, "Lagoon"))
        assertTrue(File(context.cacheDir, "Pictures/SysaTra/Lagoon/IMG_0051.jpg").length() > 0)
    }

    /** A video of the album that is not on this device: opening it downloads its shared copy to play. */
    @Test
    fun anAlbumVideoNotOnThisDeviceIsDownloadedToPlay() {
        val fingerprintId = "fp-video-" + StandInBackend.freshPhoneDigits()
        val clip = byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(4_000)
        runBlocking {
            app.backend.repository.run {
                // Its shared copy: the poster image the grid shows and the video.
                uploadEncryptedShareImage(fingerprintId, MediaBlobCrypto.encrypt(ByteArray(64), "image/jpeg"))
                uploadEncryptedShareVideo(fingerprintId, MediaBlobCrypto.encrypt(clip, "video/mp4"), 3_000)
                addPhotosToAlbum(createMyAlbum(title = "Reel", visibility = "friends").id, listOf(fingerprintId))
            }
        }
        openAlbum("Reel")
        // The grid cell shows the video's length; the album's view model resumes on the main looper, which the waits let run.
        val length = ShareVideoDurationFormatter.formatDurationMs(3_000)
        val compose = app.compose
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(length).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(length).performClick()
        compose.waitUntil(20_000) { compose.waitForIdle(); ShareVideoDownloadService.from(context).hasCachedFile(fingerprintId) }
    }

    /** With ten videos already cached, whose names sort after the new one's, the video just downloaded to play is kept. */
    @Test
    fun aVideoDownloadedIntoAFullCacheIsKept() {
        val cache = File(context.cacheDir, "share-video-cache").apply { mkdirs() }
        val service = ShareVideoDownloadService.from(context)
        (0 until 10).forEach { i ->
            File(cache, "zz-$i.mp4").writeBytes(ByteArray(100))
            runBlocking { service.videoFileUri("zz-$i", "", BlobCryptoDto("d", "n", "t")) }
        }
        anAlbumVideoNotOnThisDeviceIsDownloadedToPlay()
    }

    /** The promotion's confirm shares the album, then the invite goes on: as a poster, since the WeChat ids are blank. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun invitingToAPrivateAlbumSharesItFirstThenShowsAPosterWithoutWeChat() {
        val album = runBlocking { app.backend.repository.createMyAlbum(title = "Cove", visibility = "private") }
        openAlbum("Cove")
        val compose = app.compose
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(text(R.string.album_share_action)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.album_share_action)).performClick()
        waitForText(text(R.string.album_detail_share_invite))
        compose.onNode(hasText(text(R.string.album_detail_share_invite)) and hasClickAction()).performClick()
        waitForText(text(R.string.albums_share_to_friend))
        compose.onNodeWithText(text(R.string.albums_share_to_friend)).performClick()
        waitForText(text(AlbumSharePromotion.confirmButtonLabelRes()))
        compose.onNodeWithText(text(AlbumSharePromotion.confirmButtonLabelRes())).performClick()
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(text(AlbumInvitePosterCopy.previewTitleRes())).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("friends", runBlocking { app.backend.repository.listMyAlbums() }.single { it.id == album.id }.visibility)
    }

    /** An album only on this device: its sheet says so; the invite's confirm creates it on the server (an account with no family), then the invite goes on. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun invitingToAnAlbumMadeOnThisDeviceCreatesItOnTheServerFirst() {
        createAlbumInTheTab("Trip to Hangzhou")
        val compose = app.compose
        waitForText(text(R.string.album_detail_add_photos))
        compose.onNodeWithContentDescription(text(R.string.album_share_action)).performClick()
        waitForText(text(AlbumSharingCopy.localOnlyHintRes()))
        compose.onAllNodesWithText(text(AlbumSharingCopy.loadFailedRes())).assertCountEquals(0)
        // With no invite on the server yet, the button goes straight to the share modes.
        compose.onNode(hasText(text(R.string.album_detail_share_invite)) and hasClickAction()).performClick()
        waitForText(text(R.string.albums_share_to_friend))
        compose.onAllNodesWithText(text(R.string.albums_regenerate_invite_message)).assertCountEquals(0)
        compose.onNodeWithText(text(R.string.albums_share_to_friend)).performClick()
        waitForText(text(AlbumSharingCopy.localOnlyPromoteMessageRes()))
        compose.onNodeWithText(text(AlbumSharingCopy.localOnlyPromoteConfirmRes())).performClick()
        // Created on the server, the album is private there: the promotion asks too.
        waitForText(text(AlbumSharePromotion.confirmMessageRes(AlbumSharePromotionIntent.INVITE_AUDIENCE)))
        compose.onNodeWithText(text(AlbumSharePromotion.confirmButtonLabelRes())).performClick()
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(text(AlbumInvitePosterCopy.previewTitleRes())).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("friends", runBlocking { app.backend.repository.listMyAlbums() }.single { it.title == "Trip to Hangzhou" }.visibility)
    }

    @Test
    fun aPhotosTabSelectionIsAddedToAPickedAlbum() {
        val album = runBlocking { app.backend.repository.createMyAlbum(title = "Harbour", visibility = "friends") }
        val compose = app.compose
        app.awaitPhoto("IMG_0051.jpg")
        compose.onNodeWithText(text(TimelineR.string.timeline_select)).performClick()
        val unselected = text(CommonR.string.photo_grid_cd_unselected)
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(unselected).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(unselected).onFirst().performClick()
        val add = text(TimelineR.string.timeline_batch_add_to_album)
        waitForText(add)
        compose.onNodeWithText(add).performScrollTo().performClick()
        waitForText("Harbour")
        compose.onNodeWithText("Harbour").performClick()
        // The sheet closes once the add is done (its view model resumes on the main looper, which the wait lets run).
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText("Harbour").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, runBlocking { app.backend.repository.listAlbumPhotos(album.id).items }.size)
    }

    /** A shared album never opened on this device: the add leaves the photo's share image to send, and the upload banner's retry sends it. */
    @Test
    fun theUploadBannersRetrySendsTheShareImageOnceTheBlobServerIsBack() {
        val album = runBlocking { app.backend.repository.createMyAlbum(title = "Harbour", visibility = "friends") }
        val compose = app.compose
        System.setProperty("sysatra.blob.baseUrl", "http://127.0.0.1:1/")
        try {
            compose.onNodeWithText(text(AppR.string.tab_photos)).performClick()
            app.awaitPhoto("IMG_0051.jpg")
            compose.onNodeWithText(text(TimelineR.string.timeline_select)).performClick()
            val unselected = text(CommonR.string.photo_grid_cd_unselected)
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(unselected).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription(unselected).onFirst().performClick()
            compose.onNodeWithText(text(TimelineR.string.timeline_batch_add_to_album)).performScrollTo().performClick()
            waitForText("Harbour")
            compose.onNodeWithText("Harbour").performClick()
            compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText("Harbour").fetchSemanticsNodes().isEmpty() }
            openAlbum("Harbour")
            val uploading = text(R.string.albums_share_uploading_title) + " 0/1"
            compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(uploading).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            StandInBackend.serverForApp()
        }
        compose.onNodeWithText(text(AlbumUploadBannerCopy.retryRes())).performClick()
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText(text(AlbumUploadBannerCopy.retryRes())).fetchSemanticsNodes().isEmpty() }
        val photo = runBlocking { app.backend.repository.listAlbumPhotos(album.id).items }.single()
        assertTrue(runBlocking { app.backend.repository.probeFamilyShareUploadAlreadyPresent(photo.fingerprintId) })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
