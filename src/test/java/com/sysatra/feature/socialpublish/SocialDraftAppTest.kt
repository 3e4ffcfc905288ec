/*
 * Exercises the draft flow through the app's own view models and database. Each test clears the
 * session and signs in with StandInBackend before creating view models, and the class first points
 * the app at that server. The first test seeds three library photos and the fake media store,
 * prepares a selection that includes a missing photo, generates a caption and delivers it. It then
 * checks the inserted rows and the published records. The second test delivers a selection with no
 * library photos, then checks the reported error, that no records were left, and that the error
 * can be cleared.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverError
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.ui.SocialDraftEntryViewModel
import com.sysatra.feature.socialpublish.ui.SocialDraftViewModel
import com.sysatra.feature.timeline.awaitOnMain
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Writing a post through the app's own view models: chosen library photos, a caption from the
 * stand-in caption service, then delivery to the target app and the published records it leaves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialDraftAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs any work still queued on the main looper before the next test starts.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun chosenPhotosGetAGeneratedCaptionAndAreDeliveredAsAPost() = runBlocking {
        // Starts from no session and signs in with fresh digits before any view model is created.
        AuthTokenStore(context).clearSession()
        StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
        // Used here to seed photos and later to read published records. It is closed at the end of
        // the test.
        val database = DatabaseModule.provideDatabase(context)
        for (id in 1L..3L) addLibraryPhoto(context, database, id, Uri.parse("content://sysatra.test.photos/$id"))
        val media = Robolectric.setupContentProvider(SocialDeliveryTest.FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Five pre-registered rows are enough for the three photos that can be delivered.
        for (row in 1..5) {
            val uri = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri("external_primary"), row.toString())
            shadowOf(context.contentResolver).registerOutputStreamSupplier(uri, Supplier { media.output(row) })
        }

        val entry = appViewModel(SocialDraftEntryViewModel::class.java)
        val draft = appViewModel(SocialDraftViewModel::class.java)
        // Photo 9 is not in the library and drops out of the post.
        entry.prepare(listOf(2L, 9L, 1L, 3L))
        // Waits until the entry state has a non-empty photo order, then returns that order.
        val refs = awaitOnMain(entry.state, "the draft's photos") { s -> s.orderedRefs.takeIf { it.isNotEmpty() } }
        // Compared as a set: only membership is fixed here, and 9 must be gone. The order is
        // checked later against the records.
        assertEquals(setOf("1", "2", "3"), refs.toSet())

        // Links the caption view model to this entry's draft before any caption is generated.
        entry.wireDraftViewModel(draft)
        draft.setTopic("周末的海边")
        draft.generateVariants()
        // Waits for a finished generation, meaning at least one batch and no generation still
        // running, then returns the caption body.
        val caption = awaitOnMain(draft.uiState, "a generated caption") { s ->
            s.captionBody.takeIf { s.v2Batches.isNotEmpty() && !s.isGenerating }
        }
        // Passes the caption as the assertion message, so a failure shows what was generated.
        assertTrue(caption, caption.startsWith("周末的海边"))
        assertTrue(draft.uiState.value.lastGenerationErrorRes == null)

        // The session id is the key under which published records are stored. It must be set once
        // prepare has run.
        val draftId = entry.sessionId()!!
        entry.deliver(SocialPlatform.XIAOHONGSHU, draft.deliverCaption(), context)
        // Waits until delivery has finished and an outcome is present.
        val outcome = awaitOnMain(entry.state, "the delivery") { s -> s.deliverOutcome.takeIf { !s.isDelivering } }
        assertTrue(entry.state.value.deliverSucceeded)
        assertEquals(SocialDeliverOutcome.Mechanism.PENDING_SYSTEM_ALBUM, outcome.mechanism)
        // One media row per photo in the post.
        assertEquals(refs.size, media.rows.size)
        // One published record per photo, in the post's order, with the caption that went out.
        val records = database.publishedRecordDao().getByDraftId(draftId).sortedBy { it.sortIndex }
        // Sorting by sortIndex must give back the draft's order exactly.
        assertEquals(refs, records.map { it.renditionRef })
        assertTrue(records.all { it.captionText.startsWith("周末的海边") && it.platformRaw == SocialPlatform.XIAOHONGSHU.wireValue })
        database.close()
    }

    @Test
    fun aDeliveryWithoutLibraryPhotosIsReportedAndLeavesNoRecords() = runBlocking {
        AuthTokenStore(context).clearSession()
        StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
        val entry = appViewModel(SocialDraftEntryViewModel::class.java)
        // None of the chosen photos is in the library.
        entry.prepare(listOf(41L, 42L))
        // Lets prepare's queued work run, so sessionId is set before the !! below.
        shadowOf(Looper.getMainLooper()).idle()
        val draftId = entry.sessionId()!!

        entry.deliver(SocialPlatform.WECHAT_MOMENTS, SocialDeliverCaption(shortTitle = "", body = "正文", hashtags = emptyList()), context)
        val error = awaitOnMain(entry.state, "the delivery error") { s -> s.deliverError.takeIf { !s.isDelivering } }

        // The error's text is the failure message if the type is wrong.
        assertTrue(error.toString(), error is SocialDeliverError.NoDeliverableAssets)
        assertFalse(entry.state.value.deliverSucceeded)
        // Opened only after the delivery has finished, to confirm that nothing was written for
        // this draft.
        val database = DatabaseModule.provideDatabase(context)
        assertTrue(database.publishedRecordDao().getByDraftId(draftId).isEmpty())
        database.close()
        entry.clearDeliverError()
        assertNull(entry.state.value.deliverError)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
