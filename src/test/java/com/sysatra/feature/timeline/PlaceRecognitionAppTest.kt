/*
 * Drives the app's PlaceRecognitionViewModel, obtained through appViewModel, against
 * StandInBackend. Each test writes an index row whose uri names a file in the cache directory and
 * builds a TimelinePhoto with the same id and uri. It then loads that photo, waits on uiState
 * through awaitOnMain, and calls recognize. The session is cleared before and after each test, so
 * sign-in state is set only by the test body. One test also reads the stored answer back through
 * placeRecognitionDao.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.place.PlaceRecognitionFailure
import com.sysatra.feature.timeline.place.PlaceRecognitionUiState
import com.sysatra.feature.timeline.place.PlaceRecognitionViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Recognising where a photo was taken, through the app's own PlaceRecognitionViewModel: the photo's
 * original is read from the library, sent with the user's hints to the stand-in server, and the answer
 * is kept per photo.
 */
@RunWith(RobolectricTestRunner::class)
class PlaceRecognitionAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built per test instance; its tokenStore clears the session and signInWithSms signs in.
     */
    private val backend = StandInBackend(context)

    // Signed out before, and again after, so no later test starts MainActivity signed in.
    @Before
    @After
    fun signedOut() = runBlocking { backend.tokenStore.clearSession() }

    @Test
    fun aSignedInPhotoIsRecognisedFromItsHintsAndTheAnswerIsKept() {
        val original = File(context.cacheDir, "IMG_0041.jpg")
        // A 64×48 solid blue JPEG at quality 90, matching the width and height given to the
        // TimelinePhoto below.
        original.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The same file uri goes into the index row and the TimelinePhoto, so both name this one
        // file.
        val uri = Uri.fromFile(original).toString()
        val database = DatabaseModule.provideDatabase(context)
        // mediaId 41 matches the photo id that placeRecognitionDao().get(41) later reads.
        runBlocking { database.localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 41, uri = uri, dateTakenMillis = 1))) }
        val photo = TimelinePhoto(id = 41, uri = uri, dateTakenMillis = 1, displayName = original.name, width = 64, height = 48)

        // One view model serves both the signed-out and the signed-in load.
        val vm = appViewModel(PlaceRecognitionViewModel::class.java)

        // Signed out, the sheet offers no recognition.
        vm.load(photo)
        val signedOut = awaitOnMain(vm.uiState, "ready") { it.takeIf { state -> state.phase == PlaceRecognitionUiState.Phase.Ready } }
        assertEquals(false, signedOut.canRecognize)
        assertEquals(PlaceRecognitionFailure.NotSignedIn, signedOut.status)

        // Signing in alone does not update the sheet; the second load is what the test then waits
        // on to see canRecognize turn true.
        runBlocking { backend.signInWithSms(StandInBackend.freshPhoneDigits()) }
        vm.load(photo)
        awaitOnMain(vm.uiState, "recognisable") { it.takeIf { state -> state.canRecognize } }
        vm.updateProvince("浙江")
        // The city hint is padded with spaces; the stored userCity is expected as "杭州", trimmed.
        vm.updateCity(" 杭州 ")
        vm.recognize()
        // Waits for Ready with either a result or a status, so a failure also ends the wait and
        // then fails the assertion below.
        val recognised = awaitOnMain(vm.uiState, "result") { state ->
            state.takeIf { it.phase == PlaceRecognitionUiState.Phase.Ready && (it.result != null || it.status != null) }
        }
        assertEquals(null, recognised.status)
        assertEquals("杭州", recognised.result?.placeName)
        assertEquals(true, recognised.result?.recognized)
        // The answer and the trimmed hints are stored for the photo, so the sheet reopens with them.
        val stored = runBlocking { database.placeRecognitionDao().get(41) }
        assertEquals(true, stored?.recognized)
        assertEquals("杭州", stored?.userCity)
        database.close()
    }

    @Test
    fun aPhotoWhoseOriginalIsGoneIsNotSent() {
        // The file is never written, so this uri names an original that does not exist.
        val uri = Uri.fromFile(File(context.cacheDir, "IMG_0042.jpg")).toString()
        DatabaseModule.provideDatabase(context).apply {
            runBlocking { localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 42, uri = uri, dateTakenMillis = 1))) }
            close()
        }
        val vm = appViewModel(PlaceRecognitionViewModel::class.java)
        // Signed in before the only load, so that load can already offer recognition.
        runBlocking { backend.signInWithSms(StandInBackend.freshPhoneDigits()) }
        vm.load(TimelinePhoto(id = 42, uri = uri, dateTakenMillis = 1, displayName = "IMG_0042.jpg", width = 64, height = 48))
        awaitOnMain(vm.uiState, "recognisable") { it.takeIf { state -> state.canRecognize } }
        vm.recognize()
        // The lambda yields the status itself, and only once the phase is Ready.
        val failed = awaitOnMain(vm.uiState, "failure") { state -> state.status?.takeIf { state.phase == PlaceRecognitionUiState.Phase.Ready } }
        assertEquals(PlaceRecognitionFailure.OriginalUnavailable, failed)
        // A failed recognition leaves no result in the state.
        assertEquals(null, vm.uiState.value.result)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before any test uses the backend.
            StandInBackend.serverForApp()
        }
    }
}
