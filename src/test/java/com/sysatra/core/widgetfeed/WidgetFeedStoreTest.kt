/*
 * Publishes widget candidates through WidgetFeedPublisher into a WidgetFeedStore, then reads the
 * manifest and thumbnail files back. It checks the order, album fields, deep links and
 * contributors. NATIVE graphics mode lets Bitmap encode real JPEG bytes for the candidates, and
 * one undecodable candidate checks what gets skipped.
 */
package com.sysatra.core.widgetfeed

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// A plain Application: the store needs only a Context, not the app's start-up.
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetFeedStoreTest {
    @Test
    fun publishedFeedReadsBackNewestFirstWithThumbnails() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = WidgetFeedStore(context)
        val publisher = WidgetFeedPublisher(store, WidgetFeedNotifier(context))
        val candidates = listOf(
            WidgetFeedCandidate("fp-old", addedAt = 100.0, source = WidgetThumbnailSource.ImageBytes(jpeg())),
            WidgetFeedCandidate(
                "fp-new",
                addedAt = 200.0,
                source = WidgetThumbnailSource.ImageBytes(jpeg()),
                contributor = WidgetContributor(name = "Mum"),
            ),
            WidgetFeedCandidate("fp-bad", addedAt = 300.0, source = WidgetThumbnailSource.ImageBytes(byteArrayOf(1, 2, 3))),
        )

        // fp-bad's three bytes do not decode as an image, so two of the three candidates are
        // published and publish returns 2.
        assertEquals(2, publisher.publish("album-1", "Trip", WidgetAlbumKind.Family, candidates))

        // A separate store on the same Context reads the manifest, so the check covers what was
        // written.
        val manifest = WidgetFeedStore(context).readManifest("album-1")!!
        assertEquals("Trip", manifest.albumName)
        assertEquals(WidgetAlbumKind.Family, manifest.albumKind)
        assertEquals(WidgetDeepLink.album("album-1"), manifest.deepLink)
        // Entries are newest first by addedAt, so 200 comes before 100; fp-bad, at 300, was
        // skipped.
        assertEquals(listOf("fp-new", "fp-old"), manifest.entries.map { it.fingerprintId })
        assertEquals("Mum", manifest.entries.first().contributor?.name)
        assertEquals(WidgetDeepLink.photo("album-1", "fp-new"), manifest.entries.first().deepLink)
        manifest.entries.forEach { entry ->
            assertTrue(store.thumbnailFile(entry.thumbnailRelativePath)!!.length() > 0)
        }

        // Nothing decodable keeps the feed already published.
        assertEquals(2, publisher.publish("album-1", "Trip", WidgetAlbumKind.Family, candidates.takeLast(1)))
        // An album that was never published has no manifest.
        assertNull(store.readManifest("album-2"))
    }

    private fun jpeg(): ByteArray {
        // A small 8 by 6 solid bitmap is enough to give decodable bytes.
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // Compressed at quality 90 into a byte array for ImageBytes.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
