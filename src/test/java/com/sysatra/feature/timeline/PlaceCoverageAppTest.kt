/*
 * Checks the place-coverage report against the device's library. Four images go into
 * FakeMediaStore and the read permission is granted. Three of them are written straight into the
 * app's index through a database instance that is closed before the refresh. The application's
 * placeCoveragePublisher is then refreshed, and the report is read from the placeCoverageStore
 * snapshot through the Hilt AppEntryPoint. The library and index are both set up before refresh
 * runs, so the report is built from that state.
 */
package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.SysaTraApplication
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.ContentCoverage
import com.sysatra.feature.common.MetadataCoverage
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The place-coverage report the application publishes, from the device's library and the app's index. */
@RunWith(RobolectricTestRunner::class)
class PlaceCoverageAppTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theDeviceLibraryIsTheDenominatorOfIndexedAndPlaceConfirmedPhotos() {
        val day = LocalDate.of(2024, 7, 20)
        // Media ids 1 to 4, all taken on one day, named IMG_0001.jpg to IMG_0004.jpg; id 4 is
        // never indexed.
        FakeMediaStore.install(*(1L..4L).map { FakeMediaStore.image(it, day, "IMG_000$it.jpg") }.toTypedArray())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Of four photos on the device the index holds three: two analysed, one with its place confirmed.
        DatabaseModule.provideDatabase(app).apply {
            runBlocking {
                // Rows 1 and 2 carry indexedAt and count as current; only row 2 carries
                // placeMetadataConfirmedAt; row 3 has neither.
                localAssetDao().upsertAll(
                    listOf(
                        LocalAssetEntity(mediaId = 1, uri = "content://media/external/images/media/1", dateTakenMillis = 1, indexedAt = 5),
                        LocalAssetEntity(mediaId = 2, uri = "content://media/external/images/media/2", dateTakenMillis = 2, indexedAt = 5, placeMetadataConfirmedAt = 6),
                        LocalAssetEntity(mediaId = 3, uri = "content://media/external/images/media/3", dateTakenMillis = 3),
                    ),
                )
            }
            close()
        }

        // Blocks until the refresh finishes, so the snapshot read next already holds this report.
        runBlocking { (app as SysaTraApplication).placeCoveragePublisher.refresh() }
        val report = EntryPointAccessors.fromApplication(app, AppEntryPoint::class.java).placeCoverageStore().snapshot.value.report
        assertEquals(4, report.accessibleTotal)
        // Pending is the library total less the current rows: 4 − 2 = 2 (rows 3 and 4).
        assertEquals(ContentCoverage(accessibleTotal = 4, current = 2, pending = 2), report.content)
        // One confirmed place (row 2) leaves 4 − 1 = 3 pending.
        assertEquals(MetadataCoverage(accessibleTotal = 4, confirmed = 1, pending = 3), report.metadata)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once for the class, before any test starts the app.
            StandInBackend.serverForApp()
        }
    }
}
