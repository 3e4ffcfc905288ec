package com.sysatra.feature.shared

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.SocialDeliveryTest
import com.sysatra.feature.timeline.awaitOnMain
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * An original photo's way from the photographer to the requester: approving uploads it from the
 * library (OriginalUploadService), and the requester's save downloads it and writes it to the
 * gallery (OriginalDownloadService), through the app's own services and the stand-in server.
 */
// Needs the JVM option --add-opens=java.base/java.io=ALL-UNNAMED: Robolectric's FileDescriptorInterceptor
// reaches into FileDescriptor whenever a ParcelFileDescriptor is closed, as the upload's readability check does.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OriginalTransferAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anApprovedOriginalIsUploadedFromTheLibraryAndSavedToTheRequestersGallery() {
        val photographer = StandInBackend.freshPhoneDigits()
        val requester = StandInBackend.freshPhoneDigits()
        // The photographer's library photo, known to the server as fp_sea.
        val jpeg = File(context.cacheDir, "sea.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        Robolectric.setupContentProvider(LibraryFiles::class.java, "sysatra.test.library")
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 41, uri = "content://sysatra.test.library/41", dateTakenMillis = 1L, serverFingerprintId = "fp_sea")))
            }
            close()
        }
        LibraryFiles.file = jpeg

        // The device is online, as the upload and download services require.
        deviceOnline(context)

        val (album, requestId) = backend.requestOriginalsAsAlbumMember(photographer, requester, listOf("fp_sea"), scope = "single")

        backend.signIn(photographer)
        runBlocking { EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).onboardingStore().markSharedGateCompleted() }
        val inbox = appViewModel(SharedAlbumsViewModel::class.java)
        inbox.openInbox()
        awaitOnMain(inbox.uiState, "the request") { s -> s.inboxPending.find { it.requestId == requestId } }
        inbox.approveRequest(requestId, listOf("fp_sea"))
        // The upload runs in the background; the server makes the request available once it is in.
        var status = ""
        for (attempt in 1..100) {
            status = runBlocking { backend.repository.listOriginalRequests("photographer") }.requests.single { it.requestId == requestId }.status
            if (status == "available") break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertEquals("available", status)

        backend.signIn(requester)
        assertTheOriginalIsSavedToTheGallery(requestId, album)
    }

    /** The photographer's library: serves one file for any uri. */
    class LibraryFiles : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            lateinit var file: File
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}

/** [photographer]'s shared album, joined by [requester], who asks for [photoIds]' originals: gives the album's and the request's ids, [requester] signed in. */
fun StandInBackend.requestOriginalsAsAlbumMember(photographer: String, requester: String, photoIds: List<String>, scope: String = "batch"): Pair<String, String> {
    val photographerId = signIn(photographer)
    return runBlocking {
        val album = repository.createMyAlbum(title = "海边", visibility = "shared")
        val invite = repository.createAlbumInvite(album.id)
        signIn(requester)
        repository.acceptAlbumInvite(invite.token)
        album.id to repository.createOriginalRequest(CreateOriginalRequestBody(album.id, scope, photoIds, photographerId)).requestId
    }
}

/** The signed-in requester saves [requestId]'s available original from the inbox, after the save consent: the gallery gets the photographer's JPEG. */
fun assertTheOriginalIsSavedToTheGallery(requestId: String, album: String) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val media = Robolectric.setupContentProvider(SocialDeliveryTest.FakeMediaStore::class.java, MediaStore.AUTHORITY)
    for (row in 1..4) {
        shadowOf(context.contentResolver).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.toString()), Supplier { media.output(row) },
        )
    }
    val requesterInbox = appViewModel(SharedAlbumsViewModel::class.java)
    val consent = appViewModel(SaveableOriginalsBannerViewModel::class.java).consentCoordinator
    requesterInbox.openInbox()
    val sent = awaitOnMain(requesterInbox.uiState, "the available request") { s -> s.inboxSent.find { it.requestId == requestId && it.status == "available" } }
    assertEquals(album, sent.albumId)

    requesterInbox.saveSentOriginalsToPhotos(requestId)
    awaitOnMain(consent.showSheet, "the save consent sheet") { it.takeIf { shown -> shown } }
    consent.save(autoSave = false)
    awaitOnMain(requesterInbox.uiState, "saved toast") { s -> s.toast?.takeIf { it == SharedToast.Res(OriginalRequestCopy.saveToPhotosSuccessRes()) } }
    val written = media.written.values.single().toByteArray()
    assertTrue(written.size > 100)
    // The gallery copy is the photographer's JPEG.
    assertEquals(0xFF.toByte(), written[0])
    assertEquals(0xD8.toByte(), written[1])
}
