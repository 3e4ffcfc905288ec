/*
 * Follows a home-screen pin request from WidgetHomePin.request to WidgetHomePinSuccessReceiver.
 * The receiver records the album for the new widget id in WidgetFeedStore and sends an update
 * broadcast to the feed widget's receiver. The second case calls the receiver directly with
 * incomplete or missing intents and expects no stored placement and no broadcast.
 */
package com.sysatra.core.widgetfeed

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Robolectric's launcher accepts a pin request by binding a new widget and sending the callback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetHomePinSuccessReceiverTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = WidgetFeedStore(context)

    @Test
    fun pinnedWidgetShowsTheAlbumItWasPinnedFrom() {
        val manager = AppWidgetManager.getInstance(context)
        // Pinning is turned on in the shadow manager so that the request can return Requested.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)

        assertEquals(WidgetHomePinResult.Requested, WidgetHomePin(context).request("album-7"))
        // The pin callback is delivered on the main looper, which must be idled before looking for
        // the placed widget.
        ShadowLooper.idleMainLooper()

        // single() also fails unless exactly one widget was placed.
        val widgetId = WidgetFeedNotifier(context).placedAppWidgetIds().single()
        assertEquals("album-7", store.placedAlbumId(widgetId))
        val update = shadowOf(context as Application).broadcastIntents
            .last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals("com.sysatra.feature.widget.SysaTraFeedWidgetReceiver", update.component?.className)
        assertArrayEquals(intArrayOf(widgetId), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }

    @Test
    fun callbackWithoutWidgetOrAlbumChangesNothing() {
        val receiver = WidgetHomePinSuccessReceiver()
        // This intent has no widget id, the next has a blank album id and the last is null; each
        // must be ignored.
        receiver.onReceive(context, Intent().putExtra(WidgetHomePin.EXTRA_ALBUM_ID, "album-7"))
        receiver.onReceive(context, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra(WidgetHomePin.EXTRA_ALBUM_ID, " "))
        receiver.onReceive(context, null)

        assertNull(store.placedAlbumId(5))
        assertTrue(store.placedAlbumIds().isEmpty())
        assertTrue(shadowOf(context as Application).broadcastIntents.isEmpty())
    }
}
