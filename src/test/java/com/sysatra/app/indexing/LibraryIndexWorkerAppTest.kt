/*
 * Runs the real index workers through the app against a fake MediaStore listing photos 1 and 2,
 * with media read permissions granted. Some tests register decodable JPEG bytes behind a photo's
 * content uri. The priority test then polls WorkManager for the full index's unique work, and the
 * full-index tests open the app database afterwards to read the stored asset rows.
 */
package com.sysatra.app.indexing

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.sysatra.app.people.runAppWorker
import com.sysatra.core.database.DatabaseModule
import com.sysatra.feature.timeline.FakeMediaStore
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The library index workers over a MediaStore, through the app's HiltWorkerFactory and database. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryIndexWorkerAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Grants both media read permissions and lists photos 1 and 2, taken the same day, in the fake
     * store.
     */
    private fun twoListedPhotos() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val day = LocalDate.of(2025, 3, 10)
        FakeMediaStore.install(FakeMediaStore.image(1, day, "IMG_1.jpg"), FakeMediaStore.image(2, day, "IMG_2.jpg"))
    }

    /** A picture the app can decode, readable at photo [id]'s uri. */
    private fun readablePicture(id: Long) {
        // Each call builds the same one-colour 64×48 bitmap and compresses it as JPEG, so every
        // photo given it shows the same picture.
        val jpeg = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
        }.toByteArray()
        // The supplier returns a new stream on each open, so the worker can read this uri more
        // than once.
        shadowOf(context.contentResolver)
            .registerInputStreamSupplier(Uri.parse("content://media/external/images/media/$id")) { jpeg.inputStream() }
    }

    @Test
    fun aPriorityRunYieldsToTheFullIndexWhilePhotosLackTheirBasicIndex() {
        twoListedPhotos()

        // The ids string holds a non-numeric entry between valid ones, and the worker still
        // reports success.
        assertEquals(
            ListenableWorker.Result.success(),
            runAppWorker(LibraryIndexPriorityWorker::class.java, workDataOf("priority_media_ids" to "2,x,1")),
        )

        // Up to 200 rounds, each idling the main looper for 50 ms and sleeping 20 ms. Returning as
        // soon as work under WORK_NAME exists passes the test.
        repeat(200) {
            if (WorkManager.getInstance(context).getWorkInfosForUniqueWork(LibraryIndexScheduler.WORK_NAME).get().isNotEmpty()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Reached only after every round finds no such work.
        fail("the full index was not scheduled")
    }

    @Test
    fun aFullIndexRecordsEveryPhotoAndGroupsTheIdenticalOnes() {
        // Two listed photos with the same picture behind them.
        twoListedPhotos()
        readablePicture(1)
        readablePicture(2)

        assertEquals(ListenableWorker.Result.success(), runAppWorker(LibraryIndexWorker::class.java))

        val db = DatabaseModule.provideDatabase(context)
        try {
            assertEquals(setOf(1L, 2L), runBlocking { db.localAssetDao().getIndexedMediaIds() }.toSet())
            // The same picture twice: fingerprinted alike and grouped as duplicates.
            val assets = runBlocking { db.localAssetDao().getByMediaIds(listOf(1L, 2L)) }
            assertEquals(1, assets.map { it.pHash }.distinct().size)
            // Pins the exact group id "1" on both rows, not merely that they share one.
            assertEquals(listOf("1", "1"), assets.map { it.duplicateGroupId })
        } finally {
            // Closes this test's own database handle whether or not the assertions pass.
            db.close()
        }
    }

    @Test
    fun aPhotoThatCannotBeOpenedDoesNotHoldBackTheRestOfTheIndex() {
        // Photo 1 was deleted after the listing: opening it throws FileNotFoundException.
        twoListedPhotos()
        // No bytes are registered for photo 1's uri.
        readablePicture(2)

        assertEquals(ListenableWorker.Result.success(), runAppWorker(LibraryIndexWorker::class.java))

        val db = DatabaseModule.provideDatabase(context)
        try {
            // Only photo 2's fingerprint is checked; nothing is asserted about photo 1's row.
            assertNotNull(runBlocking { db.localAssetDao().getById(2L) }?.pHash)
        } finally {
            db.close()
        }
    }
}
