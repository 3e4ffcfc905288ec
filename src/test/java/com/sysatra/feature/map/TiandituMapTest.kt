/*
 * Renders TiandituMap at 300 dp with two markers on the same point and a fixed camera centred on
 * that point, with interactive set to false. It taps the view centre, where both markers sit, then
 * a corner with no marker, and records marker clicks and reported cameras. The test expects only
 * the later-listed marker to be hit and the given camera to be reported once as it is.
 */
package com.sysatra.feature.map

import android.app.Application
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.sysatra.feature.auth.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The map view with wishlist markers. The build carries no map key, so no tile is fetched; the
 * camera comes from the caller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TiandituMapTest {
    /**
     * Order 0 makes the host activity rule wrap the compose rule.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun aTapOnOverlappingMarkersOpensTheTopOneAndMissesOpenNothing() {
        val beijing = TiandituPoint(latitude = 39.9, longitude = 116.4)
        // Centring the camera on Beijing puts both markers at the middle of the view.
        val camera = TiandituCamera(zoom = 10, centerLongitude = beijing.longitude, centerLatitude = beijing.latitude)
        val clicked = mutableListOf<String>()
        val cameras = mutableListOf<TiandituCamera>()
        compose.setContent {
            TiandituMap(
                points = listOf(beijing),
                modifier = Modifier.size(300.dp),
                markers = listOf(
                    TiandituMarker("under", beijing.latitude, beijing.longitude, number = 1),
                    TiandituMarker("top", beijing.latitude, beijing.longitude, number = 2),
                ),
                interactive = false,
                onMarkerClick = { clicked += it },
                camera = camera,
                onCameraChange = { cameras += it },
            )
        }
        // Lets the first composition and its camera report finish before any tap.
        compose.waitForIdle()

        // The centre of the root is where both markers overlap.
        compose.onRoot().performTouchInput { click(center) }
        // A point 10 px from the top-left corner, far from the markers, should hit none.
        compose.onRoot().performTouchInput { click(Offset(10f, 10f)) }
        compose.waitForIdle()

        // Of the two overlapping markers, only "top", listed second, gets the click, and the
        // corner tap adds nothing.
        assertEquals(listOf("top"), clicked)
        // The camera given is taken as it is and reported once.
        assertEquals(listOf(camera), cameras)
    }
}
