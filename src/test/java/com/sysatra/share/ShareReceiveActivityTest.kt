/*
 * Drives ShareReceiveActivity with send intents through Robolectric, then reads what it queued
 * from ShareOutboxWriter. A multi-image send is queued as caption entries by default. When the
 * print-surface debug override is on, a single-image send is queued as a print entry. A view
 * intent queues nothing. Each read consumes the queue, so every test starts and checks from empty.
 */
package com.sysatra.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.sysatra.core.common.PrintSurfaceFeature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareReceiveActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val first = Uri.parse("content://media/external/images/media/11")
    private val second = Uri.parse("content://media/external/images/media/12")

    /**
     * Resets the print-surface override after each test, so that a true set by one test does not
     * change the target seen by later tests.
     */
    @After
    fun clearOverride() = PrintSurfaceFeature.setEnabledForDebug(null)

    /**
     * setup() runs the activity through create, start and resume. The result shows whether the
     * activity asked to finish itself while handling the intent.
     */
    private fun share(intent: Intent): Boolean =
        Robolectric.buildActivity(ShareReceiveActivity::class.java, intent).setup().get().isFinishing

    @Test
    fun sharedImagesBecomeCaptionDraftsWithoutThePrintSurface() {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(first, second))

        assertTrue(share(intent))

        // The entries are compared as a set, so the order in which the two images are queued is
        // not checked.
        val entries = ShareOutboxWriter().consumeEntries(context)
        assertEquals(setOf(first.toString(), second.toString()), entries.map { it.mediaUri }.toSet())
        // With no override set, every entry must carry the caption target.
        assertTrue(entries.all { it.target == ShareOutboxWriter.TARGET_CAPTION })
        // Each entry is handed out once.
        assertEquals(emptyList<ShareOutboxEntry>(), ShareOutboxWriter().consumeEntries(context))
    }

    @Test
    fun withThePrintSurfaceASharedImageGoesToThePrintQueue() {
        PrintSurfaceFeature.setEnabledForDebug(true)

        // The finishing result is ignored here; only the queued entry is checked.
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, first))

        assertEquals(
            listOf(ShareOutboxEntry(ShareOutboxWriter.TARGET_PRINT, first.toString())),
            ShareOutboxWriter().consumeEntries(context),
        )
    }

    @Test
    fun otherIntentsQueueNothing() {
        // The activity still gets set up, but a view intent must leave the outbox empty.
        share(Intent(Intent.ACTION_VIEW, first))

        assertEquals(emptyList<ShareOutboxEntry>(), ShareOutboxWriter().consumeEntries(context))
    }
}
