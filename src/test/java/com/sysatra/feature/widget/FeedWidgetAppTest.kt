/*
 * Exercises the home-screen feed widget under Robolectric with native graphics. Content is
 * published into a WidgetFeedStore through WidgetFeedPublisher. A widget id is bound to
 * SysaTraFeedWidgetReceiver through the shadow AppWidgetManager, and WidgetFeedGlanceLoader reads
 * back what that id shows. The store is the state every step shares: tests write placements, page
 * deltas and an album index into it, let the loader, the configure activity or the delete
 * broadcast act, and then read the store again. Before each test, FileProvider's process-wide root
 * cache is emptied, and widget ids come from a counter so each placement is new.
 */
package com.sysatra.feature.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.widgetfeed.WidgetAlbumIndex
import com.sysatra.core.widgetfeed.WidgetAlbumIndexEntry
import com.sysatra.core.widgetfeed.WidgetAlbumKind
import com.sysatra.core.widgetfeed.WidgetDeepLink
import com.sysatra.core.widgetfeed.WidgetFeedCandidate
import com.sysatra.core.widgetfeed.WidgetFeedNotifier
import com.sysatra.core.widgetfeed.WidgetFeedPublisher
import com.sysatra.core.widgetfeed.WidgetFeedStore
import com.sysatra.core.widgetfeed.WidgetThumbnailSource
import com.sysatra.feature.auth.StandInBackend
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The home-screen widget: what a placed widget shows, its configuration screen and its removal. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedWidgetAppTest {
    /**
     * An empty Compose rule, because the content comes from the configure activity that
     * ActivityScenario launches, not from setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = WidgetFeedStore(context)
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Ids only grow, so each placedWidget call in a test binds an id not used before. The test
     * instance is new per test, so the first id is 41.
     */
    private var nextId = 40

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps, for the whole process, the roots of the first app folder it resolved; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The pre-increment returns 41, then 42, and so on. Binding the id to the receiver's component
     * makes AppWidgetManager treat it as a placed widget of this app.
     */
    private fun placedWidget(): Int {
        val id = ++nextId
        shadowOf(manager).bindAppWidgetId(id, ComponentName(context, SysaTraFeedWidgetReceiver::class.java))
        return id
    }

    /**
     * An 8×6 bitmap filled red and compressed at quality 90, giving small real image bytes for the
     * ImageBytes thumbnail source.
     */
    private fun jpeg(): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test
    fun aPlacedWidgetShowsItsAlbumPageByPage() {
        // Publishes album a1 with fp-old at addedAt 1.0 and fp-new at 2.0. The assertions below
        // show page 0 is the larger addedAt, so pages run newest first.
        WidgetFeedPublisher(store, WidgetFeedNotifier(context)).publish(
            "a1",
            "Trip",
            WidgetAlbumKind.Family,
            listOf(
                WidgetFeedCandidate("fp-old", addedAt = 1.0, source = WidgetThumbnailSource.ImageBytes(jpeg())),
                WidgetFeedCandidate("fp-new", addedAt = 2.0, source = WidgetThumbnailSource.ImageBytes(jpeg())),
            ),
        )
        val id = placedWidget()
        // The placement must be stored before loading; otherwise the loader takes the unplaced
        // path checked at the end of this test.
        store.setPlacedAlbumId(id, "a1")

        val first = WidgetFeedGlanceLoader.loadForAppWidgetId(context, id)
        assertEquals("Trip", first.albumName)
        assertEquals(2, first.pageCount)
        assertEquals("fp-new", first.photo?.fingerprintId)
        // The deep link points at album a1 and the top photo fp-new, built by
        // WidgetDeepLink.photo.
        assertEquals(WidgetDeepLink.photo("a1", "fp-new"), first.deepLink)
        assertNotNull(first.thumbnailUri)

        // Advances a1 one page from the top fp-new in a 2-page album. The delta is stored under
        // the album id, so the widget placed on a1 now loads page 1, fp-old.
        store.applyPageDelta("a1", +1, currentTop = "fp-new", count = 2)
        val second = WidgetFeedGlanceLoader.loadForAppWidgetId(context, id)
        assertEquals(1, second.pageIndex)
        assertEquals("fp-old", second.photo?.fingerprintId)

        // A widget without an album shows the rolling album, empty, opening the app at that album.
        val empty = WidgetFeedGlanceLoader.loadForAppWidgetId(context, placedWidget())
        // An id with no stored album falls back to store.rollingAlbumId() under the rolling
        // album's name, with no photo.
        assertEquals("滚动相册", empty.albumName)
        assertNull(empty.photo)
        assertEquals(WidgetDeepLink.album(store.rollingAlbumId()), empty.deepLink)
    }

    @Test
    fun configuringAWidgetStoresTheChosenAlbum() {
        // Three index entries, one of them (a2) with an empty name, feed the configure screen's
        // list.
        store.writeAlbumIndex(
            WidgetAlbumIndex(
                listOf(
                    WidgetAlbumIndexEntry("a1", "Trip", WidgetAlbumKind.Family),
                    WidgetAlbumIndexEntry("a2", "", WidgetAlbumKind.Family),
                    WidgetAlbumIndexEntry("a3", "Garden", WidgetAlbumKind.Family),
                ),
            ),
        )
        val id = placedWidget()
        // The widget id travels as the standard EXTRA_APPWIDGET_ID extra, which the activity needs
        // in order to stay open.
        val intent = Intent(context, SysaTraFeedWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launch<SysaTraFeedWidgetConfigureActivity>(intent).use {
            // The rolling album comes first; an album without a name is not offered.
            compose.onNodeWithText("滚动相册").assertExists()
            compose.onNodeWithText("Trip").assertExists()
            // 1 rolling album + Trip + Garden = 3 selectable rows. a2 is left out because its name
            // is empty.
            assertEquals(3, compose.onAllNodes(isSelectable()).fetchSemanticsNodes().size)
            compose.onNodeWithText("Garden").performClick()
            compose.onNodeWithText(context.getString(R.string.widget_feed_configure_confirm)).performClick()
            // The store is written only after confirming, so the test polls for up to 10 s for a
            // placement to appear.
            compose.waitUntil(10_000) { store.placedAlbumId(id) != null }
        }
        // Garden was picked, and its index entry is a3.
        assertEquals("a3", store.placedAlbumId(id))

        // Without a widget id the screen closes at once, cancelled.
        ActivityScenario.launchActivityForResult<SysaTraFeedWidgetConfigureActivity>(
            Intent(context, SysaTraFeedWidgetConfigureActivity::class.java),
        ).use { assertEquals(Activity.RESULT_CANCELED, it.result.resultCode) }
    }

    @Test
    fun removingAWidgetForgetsItsAlbum() {
        val id = placedWidget()
        store.setPlacedAlbumId(id, "a1")
        // Sends the standard deletion broadcast straight to the receiver class for the placed id.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, SysaTraFeedWidgetReceiver::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        )
        // The broadcast is delivered through the main looper, and idle() runs the receiver before
        // the store is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(store.placedAlbumId(id))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test of this class, through StandInBackend.serverForApp().
            StandInBackend.serverForApp()
        }
    }
}
