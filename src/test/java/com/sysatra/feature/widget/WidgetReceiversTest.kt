/*
 * Sends page and reaction broadcasts straight to WidgetPageReceiver and WidgetReactionReceiver,
 * always for widget id 7 and album a1, and observes the effect only through WidgetFeedStore.
 * Before each test, a manifest of three entries is written whose list order differs from its
 * addedAt order. The paging assertions therefore show the rotation ranks e1 (3.0) first.
 * awaitUntil polls the store while running queued main-looper work, failing after ten seconds.
 */
package com.sysatra.feature.widget

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.sysatra.core.widgetfeed.WidgetAlbumKind
import com.sysatra.core.widgetfeed.WidgetFeedEntry
import com.sysatra.core.widgetfeed.WidgetFeedManifest
import com.sysatra.core.widgetfeed.WidgetFeedStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The widget's page and reaction buttons, through the receivers the manifest declares. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetReceiversTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val store = WidgetFeedStore(context)

    /**
     * Only fingerprintId and addedAt matter to the assertions; the path and deep link are derived
     * from the id.
     */
    private fun entry(id: String, addedAt: Double) =
        WidgetFeedEntry(fingerprintId = id, thumbnailRelativePath = "$id.jpg", addedAt = addedAt, deepLink = "sysatra://album/a1/$id")

    @Before
    fun album() {
        // Newest first: e1 is the head of the rotation.
        store.writeManifest(
            WidgetFeedManifest(
                albumId = "a1",
                albumName = "Home",
                albumKind = WidgetAlbumKind.Family,
                lastUpdatedAt = 3.0,
                deepLink = "sysatra://album/a1",
                entries = listOf(entry("e3", 1.0), entry("e1", 3.0), entry("e2", 2.0)),
            ),
        )
    }

    /**
     * ACTION_PAGE goes to WidgetPageReceiver and any other action to WidgetReactionReceiver. Every
     * intent carries widget id 7.
     */
    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val receiver = if (action == WidgetFeedActions.ACTION_PAGE) WidgetPageReceiver::class.java else WidgetReactionReceiver::class.java
        val intent = Intent(action).setClass(context, receiver).putExtra(WidgetFeedActions.EXTRA_APP_WIDGET_ID, 7)
        // Int values are put as Int and all others are cast to String, so a value of another type
        // fails with ClassCastException.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String)
        context.sendBroadcast(intent)
    }

    /**
     * Uses a wall-clock deadline 10 s ahead. Each loop runs pending main-looper work, then sleeps
     * 10 ms, and check throws IllegalStateException("timed out") once the deadline passes.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun page(delta: Int) =
        send(WidgetFeedActions.ACTION_PAGE, WidgetFeedActions.EXTRA_ALBUM_ID to "a1", WidgetFeedActions.EXTRA_DELTA to delta)

    private fun react(photo: String) = send(
        WidgetFeedActions.ACTION_REACT,
        WidgetFeedActions.EXTRA_ALBUM_ID to "a1",
        WidgetFeedActions.EXTRA_PHOTO_ID to photo,
        WidgetFeedActions.EXTRA_PRESET to "heart",
    )

    @Test
    fun pagingStepsThroughTheAlbumFromItsNewestPhoto() {
        page(+1)
        // currentPageIndex is read with e1 as the current top and a count of 3, the manifest's
        // size.
        awaitUntil { store.currentPageIndex("a1", "e1", 3) == 1 }
        page(+1)
        awaitUntil { store.currentPageIndex("a1", "e1", 3) == 2 }
        // From page 2, a delta of -5 ends at 0. Clamping at the first page and wrapping modulo 3
        // ((2 − 5) mod 3 = 0) both give 0 here.
        page(-5)
        awaitUntil { store.currentPageIndex("a1", "e1", 3) == 0 }
    }

    @Test
    fun aReactionTapTogglesAndQueuesEachChange() {
        // The first tap on e2 adds a "heart" reaction, so exactly one reaction with that preset is
        // stored.
        react("e2")
        awaitUntil { store.latestReactions("a1", "e2") != null }
        assertEquals("heart", store.latestReactions("a1", "e2")!!.single().presetCode)

        // The same preset on the same photo toggles it off, and latestReactions becomes null.
        react("e2")
        awaitUntil { store.latestReactions("a1", "e2") == null }

        // Both taps wait in the outbox for the app to send; without a session nothing went out directly.
        val queued = store.drainReactionOutbox()
        // Draining returns both taps: one add (remove = false) and one removal (remove = true),
        // both for e2.
        assertEquals(setOf(false, true), queued.map { it.remove }.toSet())
        assertEquals(setOf("e2"), queued.map { it.photoId }.toSet())
        // No API session is stored, which is the condition the queued-only assertion relies on.
        assertNull(store.apiSession())
    }
}
