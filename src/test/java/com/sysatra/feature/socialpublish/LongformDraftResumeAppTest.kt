/*
 * Creates a long-form draft on the StandInBackend server through ArticleDraftClient. It then
 * drives LongformDraftResumeViewModel through loading that draft, copying it as Markdown, forking
 * it for another preset and marking it published. After each step it checks the result against the
 * server's draft lists. The client and the view model share the session that AuthTokenStore holds
 * after the SMS sign-in, so sign-in must come first. The fork and the publish both act on the
 * draft bound by bindToken, so bindToken has to run before them.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.socialpublish.domain.ArticleBlock
import com.sysatra.feature.socialpublish.domain.ArticleDraftListSegment
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftRequest
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel
import com.sysatra.feature.timeline.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Resuming a long-form draft from history: copy, fork for another platform, mark published, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LongformDraftResumeAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = AuthTokenStore(context)
    /**
     * The OkHttp client is built over the token store, and each ArticleDraftClient call below also
     * passes the access token explicitly.
     */
    private val articles = ArticleDraftClient(NetworkModule.provideOkHttpClient(tokens, context))

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aResumedDraftIsCopiedForkedAndMarkedPublished() = runBlocking {
        StandInBackend(context).signInWithSms(StandInBackend.freshPhoneDigits())
        val blocks = listOf(ArticleBlock(id = "b1", kind = "heading", text = "第一天"), ArticleBlock(id = "b2", kind = "paragraph", text = "我们在海边住了三天。"))
        // Only the returned token is used afterwards; it identifies this draft to the view model
        // and in the server lists.
        val token = articles.createDraft(CreateArticleDraftRequest("海边长文", blocks, 1000, "standard"), tokens.getAccessToken()!!).token

        val vm = appViewModel(LongformDraftResumeViewModel::class.java)
        vm.bindToken(token)
        // The wait ends only once a draft is loaded and the loading flag is cleared.
        val loaded = awaitOnMain(vm.state, "the loaded draft") { it.loadedDraft?.takeIf { _ -> !it.isLoadingDraft } }
        assertEquals("海边长文", vm.state.value.item!!.title)
        assertEquals(blocks.map { it.text }, loaded.blocks.map { it.text })
        val markdown = vm.copyMarkdown()!!
        // The Markdown must contain the title and the text of both blocks; the message shows the
        // whole Markdown on failure.
        assertTrue(markdown, markdown.contains("海边长文") && markdown.contains("第一天") && markdown.contains("我们在海边住了三天。"))

        // A fork without new text opens the copy's composer at once.
        var opened: String? = null
        vm.setForkPreset("wechat")
        vm.runFork { opened = it }
        // The fork reports its composer URL through the callback; the wait ends once forking has
        // finished and that callback has set a value.
        awaitOnMain(vm.state, "the fork's composer") { s -> opened.takeIf { !s.isForking } }
        val drafts = articles.listDrafts(tokens.getAccessToken()!!, ArticleDraftListSegment.DRAFTS)
        // The fork is the only draft with a different token, so exactly one other draft must exist
        // in the DRAFTS segment.
        val fork = drafts.single { it.token != token }
        assertEquals(fork.composeURL, opened)

        vm.markPublished()
        awaitOnMain(vm.state, "marked published") { s -> s.takeIf { it.markedPublished && !it.isMarkingPublished } }
        assertEquals("published", vm.state.value.item!!.lifecycle)
        // After publishing, the original token is the only entry in the PUBLISHED segment.
        assertEquals(listOf(token), articles.listDrafts(tokens.getAccessToken()!!, ArticleDraftListSegment.PUBLISHED).map { it.token })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
