/*
 * Tests the Publish tab's history with local and server data combined. Short-post sessions are
 * written through CaptionGenerationHistoryStore into the app database. Long-form drafts are
 * created on StandInBackend through ArticleDraftClient, using the access token held by the same
 * AuthTokenStore. PublishHistoryTabViewModel then lists both kinds by segment. Deleting rows
 * through the view model is checked against both stores. A second test checks the month section
 * title.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftRequest
import com.sysatra.feature.socialpublish.domain.PublishHistoryMonthGrouping
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.ui.PublishHistoryTabUiState
import com.sysatra.feature.socialpublish.ui.PublishHistoryTabViewModel
import com.sysatra.feature.timeline.awaitOnMain
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Publish tab's history through the app's own view model: local short-post sessions and the
 * account's long-form drafts on the stand-in server, by segment, and deleting rows of both kinds.
 */
@RunWith(RobolectricTestRunner::class)
class PublishHistoryAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database = DatabaseModule.provideDatabase(context)
    /**
     * The history store and the view model both use the app database, so sessions written here
     * show up in the tab.
     */
    private val history = CaptionGenerationHistoryStore(database)
    private val tokens = AuthTokenStore(context)
    /**
     * The client's OkHttp instance is built with the token store, and each call below is also
     * passed the current access token.
     */
    private val articles = ArticleDraftClient(NetworkModule.provideOkHttpClient(tokens, context))

    @After
    fun close() {
        shadowOf(Looper.getMainLooper()).idle()
        database.close()
    }

    /**
     * All rows of all month sections, flattened into one list.
     */
    private fun PublishHistoryTabUiState.rows() = sections.flatMap { it.rows }

    /**
     * A row is identified by its short-post session id, or else by its long-form token; a row with
     * neither throws.
     */
    private fun PublishHistoryTabUiState.ids() =
        rows().map { it.shortPostSessionId ?: it.longformItem!!.token }.toSet()

    @Test
    fun draftsAndPublishedPostsAreListedBySegmentAndDeletedEverywhere() = runBlocking {
        // Signs in with a fresh phone number, so the account starts without drafts and the
        // expected id sets are exact.
        StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
        history.ensureSession("draft-1", listOf("content://media/external/images/media/1"), personaId = null)
        history.ensureSession("sent-1", listOf("content://media/external/images/media/2"), personaId = null)
        // Only "sent-1" is marked delivered, so "draft-1" stays a draft.
        history.markDelivered("sent-1", SocialPlatform.XIAOHONGSHU, "周末去看海", listOf("content://media/external/images/media/2"), "batch-1", null)
        // The long-form draft exists only on the server, and its token becomes its row id.
        val longform = articles.createDraft(CreateArticleDraftRequest("海边长文", emptyList(), 1000, "standard"), tokens.getAccessToken()!!).token

        val vm = appViewModel(PublishHistoryTabViewModel::class.java)
        // The default segment shows the undelivered session and the server draft together.
        awaitOnMain(vm.state, "drafts of both kinds") { s -> s.takeIf { it.ids() == setOf("draft-1", longform) } }
        val kinds = vm.state.value.rows().associate { (it.shortPostSessionId ?: it.longformItem!!.token) to it.kind }
        assertEquals(PublishHistoryRowSnapshot.Kind.LONGFORM, kinds[longform])

        vm.setSegment(PublishTabSegment.PUBLISHED)
        // The wait also checks the segment, so a state left over from the drafts segment cannot
        // match.
        awaitOnMain(vm.state, "the delivered post") { s -> s.takeIf { it.segment == PublishTabSegment.PUBLISHED && it.ids() == setOf("sent-1") } }

        vm.setSegment(PublishTabSegment.DRAFTS)
        val drafts = awaitOnMain(vm.state, "drafts again") { s -> s.rows().takeIf { it.size == 2 } }
        // Deletes both drafts, one local and one server, in a single call.
        vm.deleteRows(drafts)
        awaitOnMain(vm.state, "no drafts left") { s -> s.takeIf { it.sections.isEmpty() } }
        assertNull(history.fetchSession("draft-1"))
        // The server's draft list for the account is expected to be empty after the delete.
        assertEquals(emptyList<String>(), articles.listDrafts(tokens.getAccessToken()!!).map { it.token })
    }

    @Test
    fun aMonthSectionIsTitledWithTheMonthNameAndTheYear() {
        // Mid-March 2024 at local midnight, so the month is March in any time zone.
        val march = LocalDate.of(2024, 3, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Expects the English month name under the test's default locale.
        assertEquals("March 2024", PublishHistoryMonthGrouping.sectionTitle(march))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
