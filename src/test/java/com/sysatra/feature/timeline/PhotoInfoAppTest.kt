package com.sysatra.feature.timeline

import com.sysatra.feature.albums.signedOut
import org.junit.Before
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.feature.auth.StandInBackend
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the app reads from a photo's own file, through its Hilt view models and database: the photo
 * info sheet (camera, stored place, people, naming a face) and the capture-date fix.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoInfoAppTest {
    /**
     * Resets the session before each test, so a session left by another test in this process
     * cannot change what the activity shows.
     */
    @Before
    fun startSignedOut() = signedOut()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A small JPEG in the app's cache with the given Exif [tags]; returns its file uri. */
    private fun jpeg(name: String, vararg tags: Pair<String, String>): String {
        // Reusing a name overwrites that file, so every run starts from a freshly written image.
        val file = File(context.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Tags are added to the finished JPEG, and saveAttributes writes them back into the same
        // file.
        ExifInterface(file).apply {
            tags.forEach { (tag, value) -> setAttribute(tag, value) }
            saveAttributes()
        }
        // A file uri, not a MediaStore one, so the app reads this file's bytes and Exif directly.
        return Uri.fromFile(file).toString()
    }

    /**
     * The view model is taken through ViewModelProvider on the activity, so it is the
     * activity-scoped instance the app uses. The block runs after onActivity has returned, and use
     * closes the scenario afterwards.
     */
    private inline fun <reified VM : ViewModel> withViewModel(block: (VM) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: VM
            // A lateinit var is needed because the view model can only be taken inside the
            // onActivity callback.
            scenario.onActivity { vm = ViewModelProvider(it)[VM::class.java] }
            block(vm)
        }

    @Test
    fun theSheetShowsTheFilesCameraThePlaceAndThePeopleAndNamesAFace() {
        // The camera model is padded with spaces; the assertion below expects the trimmed "Pixel
        // 8".
        val uri = jpeg("IMG_0061.jpg", ExifInterface.TAG_MODEL to " Pixel 8 ")
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                // The stored place name lives on the asset row, not in the file.
                localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 61, uri = uri, dateTakenMillis = 1_700_000_000_000, placeName = "西湖")))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c9", faceCount = 1))
                photoFaceDao().upsertAll(listOf(PhotoFaceEntity(mediaId = 61, clusterId = "c9", bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f)))
            }
            // This database handle is closed before the activity starts.
            close()
        }

        withViewModel<PhotoInfoViewModel> { vm ->
            vm.load(TimelinePhoto(id = 61, uri = uri, dateTakenMillis = 1_700_000_000_000, displayName = "IMG_0061.jpg", width = 32, height = 24))
            // Waits until loading has finished and the file's details are present.
            val info = awaitOnMain(vm.uiState, "loaded info") { state -> state.takeIf { !it.isLoading && it.details != null } }
            assertEquals("Pixel 8", info.details?.cameraModel)
            assertEquals("西湖", info.placeName)
            // The face's cluster has no name yet, so its item carries null.
            assertEquals(listOf(PhotoPersonItem("c9", null)), info.people)

            vm.openNaming(info.people.single())
            vm.savePersonName("爷爷")
            // Waits until the person is named and the naming editor has closed (namingPerson is
            // null).
            val named = awaitOnMain(vm.uiState, "named face") { state -> state.people.singleOrNull()?.takeIf { it.isNamed && state.namingPerson == null } }
            assertEquals("爷爷", named.displayName)
        }
    }

    @Test
    fun aFileDateFarFromTheStoredOneWinsAndIsWrittenToTheLibrary() {
        val uri = jpeg("IMG_0051.jpg", ExifInterface.TAG_DATETIME_ORIGINAL to "2021:03:04 10:00:00")
        // Exif DateTimeOriginal carries no zone, so it is read in the system zone, the same way as
        // here.
        val fileDate = LocalDateTime.of(2021, 3, 4, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The library holds the day the photo was copied onto the phone.
        val storedDate = LocalDateTime.of(2024, 8, 1, 9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val database = DatabaseModule.provideDatabase(context)
        runBlocking { database.localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 51, uri = uri, dateTakenMillis = storedDate))) }

        withViewModel<PhotoCaptureDateViewModel> { vm ->
            val photo = TimelinePhoto(id = 51, uri = uri, dateTakenMillis = storedDate, displayName = "IMG_0051.jpg", width = 32, height = 24)
            // resolve returns the file's 2021 date instead of the stored 2024 one.
            assertEquals(fileDate, runBlocking { vm.resolve(photo) })
        }
        // The winning date is also written back to the library row.
        assertEquals(fileDate, runBlocking { database.localAssetDao().getById(51)?.dateTakenMillis })
        database.close()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before any activity is launched.
            StandInBackend.serverForApp()
        }
    }
}
