/*
 * Robolectric tests of NearbyDeviceLocationClient against the shadowed LocationManager. Without
 * any location permission, isLocationAuthorized is false and both request methods fail with
 * NearbyLocationException.Denied. With coarse permission and a current network fix,
 * requestCoordinate returns that fix's latitude, longitude and accuracy as the anchor.
 */
package com.sysatra.feature.timeline

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Nearby search asks the device for its position only with a location permission. */
@RunWith(RobolectricTestRunner::class)
class NearbyDeviceLocationClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val client = NearbyDeviceLocationClient(app)

    @Test
    fun withoutPermissionTheRequestIsDenied() = runBlocking {
        // No permission is granted in this test, and the shadow application starts with none.
        assertFalse(client.isLocationAuthorized())
        // The requests return a Result, so the denial is read as its exception rather than thrown.
        assertEquals(NearbyLocationException.Denied, client.requestCoordinate().exceptionOrNull())
        assertEquals(NearbyLocationException.Denied, client.requestFreshCoordinate().exceptionOrNull())
    }

    @Test
    fun aRecentLastKnownFixBecomesTheAnchor() = runBlocking {
        // Only the coarse permission is granted; that alone makes the client authorized.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 30.2741
                longitude = 120.1551
                accuracy = 25f
                // The fix's time is set to now so that it counts as recent.
                time = System.currentTimeMillis()
            },
        )

        val anchor = client.requestCoordinate().getOrThrow()

        assertTrue(client.isLocationAuthorized())
        assertEquals(30.2741, anchor.latitude, 1e-9)
        assertEquals(120.1551, anchor.longitude, 1e-9)
        // The float accuracy of 25 comes back as a Double in meters.
        assertEquals(25.0, anchor.accuracyMeters, 1e-6)
    }
}
