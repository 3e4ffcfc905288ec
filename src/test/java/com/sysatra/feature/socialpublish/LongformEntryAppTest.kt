/*
 * Covers the two ways a new long-form article starts: LongformArticleEntryViewModel from picked
 * library photos, and LongformCollabEntryViewModel from an album, both against the StandInBackend
 * server. A third test covers a signed-out run that must end with the sign-in notice. Each view
 * model follows a fixed order: prepare or bind, set a topic, run generation, wait for the variant
 * picker, then apply one variant. The class's own ArticleDraftClient reads the server's draft list
 * afterwards to check what was saved. Library photos are written into the app database, which is
 * closed again before any view model runs.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.domain.ArticleDraftListSegment
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.ui.LongformArticleEntryViewModel
import com.sysatra.feature.socialpublish.ui.LongformCollabEntryViewModel
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** New long-form articles through the app's view models against the stand-in server: from chosen photos, and from an album. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LongformEntryAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = AuthTokenStore(context)
    private val articles = ArticleDraftClient(NetworkModule.provideOkHttpClient(tokens, context))

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clears any session left by an earlier test and signs in with a fresh phone number, so each
     * test works on a new account with an empty drafts list.
     */
    private fun signIn(): StandInBackend = StandInBackend(context).also {
        runBlocking {
            tokens.clearSession()
            it.signInWithSms(StandInBackend.freshPhoneDigits())
        }
    }

    @Test
    fun chosenPhotosBecomeAnArticleWhoseChosenVersionIsSavedAsADraft() = runBlocking {
        signIn()
        val database = DatabaseModule.provideDatabase(context)
        // Only ids 11 and 12 get library photos.
        for (id in 11L..12L) addLibraryPhoto(context, database, id, Uri.parse("content://media/external/images/media/$id"))
        database.close()

        val vm = appViewModel(LongformArticleEntryViewModel::class.java)
        vm.wireTokenRefresher()
        // Id 99 has no library photo, so the records keep only 11 and 12, in the order they were
        // passed.
        vm.prepare(listOf(11L, 99L, 12L))
        val records = awaitOnMain(vm.state, "the chosen photos") { s -> s.records.takeIf { it.isNotEmpty() } }
        assertEquals(listOf(11L, 12L), records.map { it.mediaId })
        vm.setTopic("海边三日")
        vm.runGenerate()
        // Waits for the picker to show with generation finished; a picker seen while still running
        // would not end the wait.
        val variants = awaitOnMain(vm.state, "the article versions") { s -> s.variants.takeIf { s.showVariantPicker && !s.isRunning } }
        assertNull(vm.state.value.errorNotice)

        vm.applyVariant(variants.first())
        // Applying a variant yields the draft that was saved; the wait needs it non-null and the
        // run finished.
        val applied = awaitOnMain(vm.state, "the applied version") { s -> s.appliedDraft.takeIf { !s.isRunning } }
        assertNull(vm.state.value.errorNotice)
        val markdown = vm.copyAppliedMarkdown()!!
        assertTrue(markdown, markdown.contains(variants.first().title))
        // The one draft left on the server is the applied one (no untitled shell beside it).
        val drafts = articles.listDrafts(tokens.getAccessToken()!!, ArticleDraftListSegment.DRAFTS)
        // Exactly one draft exists on the server, and its token is the applied draft's.
        assertEquals(listOf(applied.token), drafts.map { it.token })
    }

    @Test
    fun anAlbumBecomesAnArticleAndTheChosenVersionOpensItsComposer() {
        val backend = signIn()
        val album = runBlocking { backend.repository.createAlbum("厦门之行", visibility = "private") }

        val vm = appViewModel(LongformCollabEntryViewModel::class.java)
        vm.wireTokenRefresher()
        var opened: String? = null
        var dismissed = false
        // Before an album is bound nothing is asked.
        vm.runCollab({ opened = it }, { dismissed = true })
        assertTrue(!vm.state.value.isRunning && vm.state.value.pendingDraft == null)

        vm.bind(album.id, "厦门之行", 0)
        vm.setTopic("鼓浪屿")
        vm.runCollab({ opened = it }, { dismissed = true })
        val variants = awaitOnMain(vm.state, "the album article's versions") { s -> s.variants.takeIf { s.showVariantPicker && !s.isRunning } }
        // A pending draft already exists while the picker shows, yet the composer callback has not
        // fired.
        val draft = vm.state.value.pendingDraft!!
        assertNull(opened)

        vm.applyVariant(variants.first(), { opened = it }, { dismissed = true })
        // The wait ends once the apply step has set the composer link and the run has finished.
        awaitOnMain(vm.state, "the composer link") { s -> opened.takeIf { !s.isRunning } }
        assertTrue(dismissed)
        // The link ends with the pending draft's token, so the variant was applied to the draft
        // created during generation.
        assertTrue(opened!!, opened!!.endsWith(draft.token))
        assertNull(vm.state.value.errorNotice)
    }

    @Test
    fun signedOutNothingIsGeneratedAndTheUserIsTold() = runBlocking {
        val database = DatabaseModule.provideDatabase(context)
        addLibraryPhoto(context, database, 13L, Uri.parse("content://media/external/images/media/13"))
        database.close()
        // The session is cleared after the photo is added, and this test never signs in.
        tokens.clearSession()

        val vm = appViewModel(LongformArticleEntryViewModel::class.java)
        vm.prepare(listOf(13L))
        awaitOnMain(vm.state, "the chosen photo") { s -> s.records.takeIf { it.isNotEmpty() } }
        vm.runGenerate()
        // The selector returns errorNotice itself, so the wait ends on the first non-null notice.
        val notice = awaitOnMain(vm.state, "the sign-in notice") { s -> s.errorNotice }

        // The notice must be the resource-backed unauthorized message, with nothing running, no
        // variants and no pending draft left behind.
        assertEquals(LongformNotice.Res(LongformArticleCopy.errorUnauthorizedRes()), notice)
        assertTrue(!vm.state.value.isRunning && vm.state.value.variants.isEmpty() && vm.state.value.pendingDraft == null)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
