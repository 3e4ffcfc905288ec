/*
 * Runs MemoirLongformOrchestrator against SocialStandIn, a per-test backend with its own database
 * and HTTP client, after setUp adds three library photos. The orchestrator is built from
 * SocialCaptionClient, a CloudVisionImageEncoder over that database, and a
 * LongformJobRecoveryStore. tearDown clears the recovery store, so a job recorded in one test
 * cannot carry into the next. The tests check chapter illustrations and their order, that a job
 * already running is followed, and which errors bad input or a missing token produce.
 */
package com.sysatra.feature.socialpublish

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.memoir.service.MemoirLongformOrchestrator
import com.sysatra.feature.socialpublish.service.CloudVisionImageEncoder
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformJobCreateRequest
import com.sysatra.feature.socialpublish.service.LongformJobRecoveryStore
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A memoir written by a long-form job on the stand-in backend, with no draft behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemoirGenerationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: SocialStandIn
    private lateinit var token: String
    private lateinit var client: SocialCaptionClient
    private lateinit var recoveryStore: LongformJobRecoveryStore
    private lateinit var orchestrator: MemoirLongformOrchestrator
    /**
     * The refs are media ids held as strings; setUp converts each one to Long for its library row.
     */
    private val refs = listOf("11", "12", "13")

    @Before
    fun setUp() = runBlocking {
        standIn = SocialStandIn(context)
        // A fresh account per test; its token is passed to every orchestrator and client call.
        token = standIn.signInFreshAccount()
        for (ref in refs) {
            addLibraryPhoto(context, standIn.database, ref.toLong(), Uri.parse("content://media/external/images/media/$ref"))
        }
        client = SocialCaptionClient(standIn.okHttp)
        recoveryStore = LongformJobRecoveryStore(context)
        orchestrator = MemoirLongformOrchestrator(
            client,
            CloudVisionImageEncoder(ShareImageExporter(context, standIn.database, PhotoLibraryPermissionManager(context))),
            recoveryStore,
        )
    }

    @After
    fun tearDown() {
        recoveryStore.clear()
        standIn.database.close()
    }

    /**
     * By default the input uses all three refs and a non-blank narrative. The topic also forms the
     * requestId, so each topic yields a different request id.
     */
    private fun input(topic: String, orderedRefs: List<String> = refs, narrative: String = "北京：2024年，去过 1 次") =
        MemoirLongformOrchestrator.Input(
            orderedRefs = orderedRefs,
            narrativeText = narrative,
            topic = topic,
            targetTextLength = 800,
            targetPreset = "douban",
            isFirstFree = true,
            requestId = "req-$topic",
            styleAuthorId = null,
            styleWorkId = null,
            previousTitles = emptyList(),
        )

    @Test
    fun theMemoirIllustratesItsChaptersWithTheChosenPhotosInOrder() = runBlocking {
        val result = orchestrator.runMemoirNoDraft(input("我的2024"), token)

        assertEquals(refs, result.orderedRefs)
        val variant = result.variants.first()
        assertEquals("我的2024", variant.title)
        val images = variant.blocks.filter { it.kind == "image" }.map { it.imageAssetId }
        // Each image block's asset id is its ref mapped through assetIdForRef, in the same order
        // as the refs.
        assertEquals(refs.map(LongformArticleOrchestrator::assetIdForRef), images)
        // After a completed run, the recovery store holds nothing.
        assertNull(recoveryStore.load())
    }

    @Test
    fun aMemoirJobAlreadyRunningIsFollowedInsteadOfASecondOne() = runBlocking {
        // Starts a long-form job directly, with an empty draft token and a different topic, and
        // does not wait for it.
        client.createLongformJob(
            LongformJobCreateRequest(
                draftToken = "",
                orderedAssetRefs = refs,
                imageCount = refs.size,
                expectedCredits = 0,
                targetTextLength = 800,
                targetPreset = "douban",
                topic = "先开始的那篇",
                imageSlots = emptyList(),
                batchContext = PhotoBatchCaptionContext("b", 0, 0, emptyList(), emptyList(), "先开始的那篇", emptyList()),
            ),
            token,
        )

        val result = orchestrator.runMemoirNoDraft(input("后来的那篇"), token)

        // The result carries the first job's title rather than the later topic, so the
        // orchestrator followed the running job.
        assertEquals("先开始的那篇", result.variants.first().title)
    }

    @Test
    fun withoutPhotosOrNarrativeNoJobIsStarted() = runBlocking {
        // A blank ref or a blank narrative, each otherwise valid, must fail with
        // ArticleDraftError.Transport.
        for (bad in listOf(input("空", orderedRefs = listOf(" ")), input("空", narrative = " "))) {
            try {
                orchestrator.runMemoirNoDraft(bad, token)
                fail("ran $bad")
            } catch (expected: ArticleDraftError.Transport) {
            }
        }
        try {
            // An empty token must fail with ArticleDraftError.Unauthorized instead.
            orchestrator.runMemoirNoDraft(input("未登录"), "")
            fail("ran without a token")
        } catch (expected: ArticleDraftError.Unauthorized) {
        }
    }
}
