/*
 * Shares images into the app through `ShareReceiveActivity` with a multi-item send intent, then
 * calls the app's `ShareOutboxConsumer` and checks where the items go. With the print surface on,
 * items become print-queue rows in the app's database. With it off, they come back as caption
 * media ids. The debug override is reset to null after each test, so the second test runs with the
 * default setting.
 */
package com.sysatra.app.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.database.DatabaseModule
import com.sysatra.share.ShareReceiveActivity
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Images shared into the app (ShareReceiveActivity) as the main tabs pick them up through the app's
 * ShareOutboxConsumer: print-queue rows in the app's database, or media ids for a caption draft.
 */
@RunWith(RobolectricTestRunner::class)
class ShareOutboxConsumerAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val consumer = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).shareOutboxConsumer()

    @After
    fun clearOverride() = PrintSurfaceFeature.setEnabledForDebug(null)

    private fun share(vararg uris: String) {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.map(Uri::parse)))
        Robolectric.buildActivity(ShareReceiveActivity::class.java, intent).setup()
    }

    @Test
    fun sharedImagesWithThePrintSurfaceBecomePrintQueueRows() = runBlocking {
        PrintSurfaceFeature.setEnabledForDebug(true)
        // The first two URIs end in numeric media ids 21 and 22, and the third has none.
        share("content://media/external/images/media/21", "content://media/external/images/media/22", "content://other/picture")

        val result = consumer.consume()

        // The entry without a numeric media id is dropped.
        assertEquals(ShareOutboxConsumer.ConsumeResult(printCount = 2, captionMediaIds = emptyList()), result)
        // Opens the app's database file through `DatabaseModule` and closes it in `finally`, so
        // the rows can be read even if the assertion fails.
        val db = DatabaseModule.provideDatabase(context)
        try {
            assertEquals(setOf(21L, 22L), db.printQueueDao().getAll().map { it.mediaId }.toSet())
        } finally {
            db.close()
        }
        // A second `consume` finds nothing, so the first one emptied the outbox.
        assertEquals(ShareOutboxConsumer.ConsumeResult(0, emptyList()), consumer.consume())
    }

    @Test
    fun withoutThePrintSurfaceTheyBecomeCaptionDraftMedia() = runBlocking {
        share("content://media/external/images/media/31")

        // One shared image with media id 31 comes back as a caption draft id and prints nothing.
        assertEquals(ShareOutboxConsumer.ConsumeResult(0, listOf(31L)), consumer.consume())
    }
}
