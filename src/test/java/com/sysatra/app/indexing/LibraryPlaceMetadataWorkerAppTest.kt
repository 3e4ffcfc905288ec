/*
 * Seeds asset rows for two photos that the fake MediaStore also lists, runs the place-metadata
 * worker through the app, and then counts how many rows the worker marked as confirmed.
 */
package com.sysatra.app.indexing

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.sysatra.app.people.runAppWorker
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.timeline.FakeMediaStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The place-metadata backfill worker over a MediaStore, through the app's HiltWorkerFactory and database. */
@RunWith(RobolectricTestRunner::class)
class LibraryPlaceMetadataWorkerAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun indexedPhotosGetTheirPlaceMetadataConfirmed() {
        // The permissions and two-photo listing match the rows inserted below.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val day = LocalDate.of(2025, 3, 10)
        FakeMediaStore.install(FakeMediaStore.image(1, day, "IMG_1.jpg"), FakeMediaStore.image(2, day, "IMG_2.jpg"))
        val db = DatabaseModule.provideDatabase(context)
        try {
            runBlocking {
                // Only media id, content uri and a date taken equal to the id are set; every other
                // field keeps its default, so no place data exists beforehand.
                db.localAssetDao().upsertAll(
                    (1L..2L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) },
                )
            }

            assertEquals(ListenableWorker.Result.success(), runAppWorker(LibraryPlaceMetadataWorker::class.java))

            // Both seeded rows count as confirmed.
            assertEquals(2, runBlocking { db.localAssetDao().countPlaceMetadataConfirmed() })
        } finally {
            // The handle opened above is closed even if the worker or an assertion fails.
            db.close()
        }
    }
}
