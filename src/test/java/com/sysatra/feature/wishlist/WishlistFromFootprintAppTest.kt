/*
 * Drives the footprint-to-wishlist flow end to end through WishlistFromFootprintViewModel against
 * StandInBackend's server. The test signs in and seeds the app's database with three geotagged
 * local assets and a resolved geocoding row for their grid cell. It then steps the view model
 * through open, select all, scan, continue, name and create. Each step waits with awaitOnMain
 * until uiState shows the previous step's result, so the order matters: a call made too early
 * would act on empty rows or stops. The result is checked by reading the created wishlist back
 * through the backend's repository.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * "Wishlist from photo footprints" through the app's own view model: geotagged photos in the local
 * library become a day to pick, the scan clusters them, the stand-in's place suggestions fill the
 * stops, and the confirmed stops are saved as a new wishlist.
 */
@RunWith(RobolectricTestRunner::class)
class WishlistFromFootprintAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)
    /**
     * One day in milliseconds; takenAt below is placed three of these before now.
     */
    private val day = 86_400_000L

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun geotaggedPhotosOfAPickedDayBecomeAWishlistOfTheSuggestedPlaces() {
        val (lat, lng) = 35.0394 to 135.7292
        val takenAt = System.currentTimeMillis() - 3 * day
        // The photos are taken at the temple, which the stand-in's place catalogue holds as 金阁寺.
        runBlocking { backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits()) }
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                // Media ids 901 to 903, taken one, two and three minutes after takenAt at one
                // coordinate, so all three fall on the same day and the same spot.
                localAssetDao().upsertAll(
                    (1L..3L).map { n ->
                        LocalAssetEntity(
                            mediaId = 900 + n, uri = "content://media/external/images/media/${900 + n}",
                            dateTakenMillis = takenAt + n * 60_000, latitude = lat, longitude = lng, indexedAt = 1,
                        )
                    },
                )
                // Keyed by GeocodingGridKey.key of the photos' own coordinate, so their city
                // lookup finds a resolved entry; the wait below needs awaitingCities to be false.
                geocodingCacheDao().upsert(
                    GeocodingCacheEntity(
                        gridKey = GeocodingGridKey.key(lat, lng), adminArea = "Kyoto", locality = "Kyoto",
                        country = "Japan", isoCountryCode = "JP", geocodingState = "resolved",
                    ),
                )
            }
            // The handle is closed once the rows are written; the view model reads them later.
            close()
        }

        val vm = appViewModel(WishlistFromFootprintViewModel::class.java)
        vm.open(1)
        // The lambda returns null, and so keeps waiting, until rows exist and no city lookup is
        // pending.
        awaitOnMain(vm.uiState, "a day with footprints") { s -> s.rows.takeIf { it.isNotEmpty() && !s.awaitingCities } }
        vm.toggleAll()
        vm.scan("Somewhere")
        // Waits for the ConfirmHold step with at least one confirmed stop; the stops are taken
        // from the confirmed map's values.
        val stops = awaitOnMain(vm.uiState, "suggested stop") { s -> s.confirmed.values.toList().takeIf { s.step == WishlistFootprintStep.ConfirmHold && it.isNotEmpty() } }
        assertEquals(listOf("金阁寺"), stops.map { it.name })

        vm.continueConfirmed("%s trip", "trip")
        assertEquals(WishlistFootprintStep.Meta, vm.uiState.value.step)
        assertTrue(vm.uiState.value.metaName.isNotBlank())
        vm.setMetaName("Kyoto in autumn")
        vm.createList("pick a place first")
        // A saveError throws at once instead of waiting out the timeout, so a refused create fails
        // with the server's message.
        val id = awaitOnMain(vm.uiState, "created wishlist") { s -> s.finishedId ?: s.saveError?.let { throw AssertionError(it) } }
        val created = runBlocking { backend.repository.getMyWishlist(id) }
        assertEquals("Kyoto in autumn", created.name)
        assertEquals(listOf("金阁寺"), created.places.map { it.displayName })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test of the class and points the app at StandInBackend's
            // server.
            StandInBackend.serverForApp()
        }
    }
}
