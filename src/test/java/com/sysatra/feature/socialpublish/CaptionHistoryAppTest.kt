/*
 * Seeds the app database with one library photo and two caption sessions, only one of which is
 * marked delivered. It then reads them back through the history list and detail view models to
 * check which sessions are listed and which photos are still available. The database is opened per
 * test instance. The After hook drains the main looper and only then closes the database, so
 * view-model work already queued on the main thread runs first.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryDetailViewModel
import com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryListViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Caption history: the delivered posts list and one post's detail, through the app's own view models. */
@RunWith(RobolectricTestRunner::class)
class CaptionHistoryAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database = DatabaseModule.provideDatabase(context)

    @After
    fun close() {
        // Idling runs pending main-thread tasks now; closing the database first could leave those
        // tasks querying a closed connection.
        shadowOf(Looper.getMainLooper()).idle()
        database.close()
    }

    @Test
    fun onlyDeliveredPostsAreListedAndADetailShowsWhichPhotosAreStillInTheLibrary() {
        val history = CaptionGenerationHistoryStore(database)
        // Seeding finishes inside runBlocking before any view model is created, so the list's
        // first load already sees these rows.
        runBlocking {
            // Only media id 7 gets a local asset row; ref "99" has none, which is what later makes
            // the detail count it as missing.
            database.localAssetDao().upsertAll(listOf(LocalAssetEntity(mediaId = 7, uri = "content://media/external/images/media/7", dateTakenMillis = 1L)))
            // This session is started but never delivered, so it must stay out of the list.
            history.ensureSession("draft-1", listOf("7"), personaId = null)
            history.ensureSession("sent-1", listOf("7", "99"), personaId = null)
            history.markDelivered("sent-1", SocialPlatform.XIAOHONGSHU, "周末去看海", listOf("7", "99"), "batch-1", null)
        }

        val list = appViewModel(CaptionPublishHistoryListViewModel::class.java)
        // awaitOnMain keeps waiting while the selector returns null: here until loading has
        // finished and at least one session exists, so an empty first emission does not end the
        // wait.
        val sessions = awaitOnMain(list.state, "the delivered post") { s -> s.sessions.takeIf { !s.isLoading && it.isNotEmpty() } }
        assertEquals(listOf("sent-1"), sessions.map { it.id })
        // Both refs "7" and "99" are counted, the missing one included, giving 2.
        assertEquals(2, list.orderedRefCount(sessions.single()))

        val detail = appViewModel(CaptionPublishHistoryDetailViewModel::class.java)
        detail.load("sent-1")
        val state = awaitOnMain(detail.state, "the post's detail") { s -> s.takeIf { it.session != null } }
        assertEquals("周末去看海", state.session!!.finalCaptionText)
        // The snapshot splits the session's refs: "7" is found in the library and is available,
        // while "99" is not found and adds one to missingCount.
        assertEquals(listOf("7"), state.photoSnapshot.availableRefs)
        assertEquals(1, state.photoSnapshot.missingCount)
        // Only available refs get a URI, built from the asset row's stored uri string.
        assertEquals(mapOf("7" to Uri.parse("content://media/external/images/media/7")), state.imageUriByRef)
    }
}
