package com.sysatra.feature.socialpublish

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditEstimate
import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialPublishScenario
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import com.sysatra.feature.socialpublish.service.CaptionJobCreateRequest
import com.sysatra.feature.socialpublish.service.CloudVisionImageEncoder
import com.sysatra.feature.socialpublish.service.PhotoVisionDigestCacheStore
import com.sysatra.feature.socialpublish.service.PhotoVisionPerRefCacheStore
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionError
import com.sysatra.feature.socialpublish.service.SocialCaptionJobOrchestrator
import com.sysatra.feature.socialpublish.service.SocialCaptionJobRecoveryStore
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.SocialCaptionV2Orchestrator
import com.sysatra.feature.socialpublish.service.VisionFactsSyncService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Caption generation as a server job against the stand-in backend: the photos are read from the
 * library, sent as image slots, and a job left pending is picked up again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialCaptionJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: SocialStandIn
    private lateinit var token: String
    private lateinit var client: SocialCaptionClient
    /**
     * Holds the pending job, with its platform and fingerprint, that the orchestrator checks
     * before creating a new one; tests seed it with save and expect load to return null once a
     * generation ends.
     */
    private lateinit var recoveryStore: SocialCaptionJobRecoveryStore
    private lateinit var perRefCache: PhotoVisionPerRefCacheStore
    private lateinit var orchestrator: SocialCaptionJobOrchestrator
    private lateinit var service: SocialCaptionService
    private val refs = listOf("1", "2")
    /**
     * Default options, shared by every generation and by fingerprint, so a job saved under
     * fingerprint matches what generate sends.
     */
    private val options = SocialCaptionGenerationOptions()

    @Before
    fun setUp() = runBlocking {
        standIn = SocialStandIn(context)
        token = standIn.signInFreshAccount()
        for (ref in refs) {
            addLibraryPhoto(context, standIn.database, ref.toLong(), Uri.parse("content://media/external/images/media/$ref"))
        }
        client = SocialCaptionClient(standIn.okHttp)
        val encoder = CloudVisionImageEncoder(ShareImageExporter(context, standIn.database, PhotoLibraryPermissionManager(context)))
        perRefCache = PhotoVisionPerRefCacheStore(context)
        val digestCache = PhotoVisionDigestCacheStore(context)
        recoveryStore = SocialCaptionJobRecoveryStore(context)
        // The per-photo and digest caches passed here are the same instances given to the V2
        // orchestrator below, and perRefCache is the one the tests inspect.
        orchestrator = SocialCaptionJobOrchestrator(
            client, encoder, perRefCache, digestCache, recoveryStore, VisionFactsSyncService(client, perRefCache),
        )
        service = SocialCaptionService(client, orchestrator, SocialCaptionV2Orchestrator(client, encoder, perRefCache, digestCache))
    }

    @After
    fun tearDown() {
        recoveryStore.clear()
        standIn.database.close()
    }

    /**
     * Passes no digests and no modification dates, so the photos are known only by ref; estimate
     * and authToken default to none and to the signed-in token, and the credit and sign-in tests
     * override them.
     */
    private suspend fun generate(topic: String, estimate: SocialCaptionCreditEstimate? = null, authToken: String = token) =
        orchestrator.generate(
            platform = SocialPlatform.XIAOHONGSHU,
            topic = topic,
            orderedRefs = refs,
            digests = emptyList(),
            assetModificationDatesByRef = emptyMap(),
            context = SocialCaptionService.Context(generationOptions = options),
            billingEstimate = estimate,
            antiRepeat = null,
            token = authToken,
        )

    /** A job created directly, as one left behind by an earlier run. */
    private suspend fun leftBehindJob(topic: String, credits: Int): String = client.createCaptionJob(
        CaptionJobCreateRequest(
            orderedAssetRefs = refs,
            expectedCredits = credits,
            imageSlots = emptyList(),
            platform = SocialPlatform.XIAOHONGSHU,
            batchContext = PhotoBatchCaptionContext("left-behind", 0, 0, emptyList(), emptyList(), topic, emptyList()),
            styleProfileToneOnly = "",
            negativeStyleConstraints = emptyList(),
            droppedHashtags = emptyList(),
        ),
        token,
    )

    /**
     * Hashes the same platform, options and refs that generate uses; a job saved under any other
     * string does not belong to this run's inputs.
     */
    private fun fingerprint() = SocialCaptionJobRecoveryStore.optionsFingerprint(SocialPlatform.XIAOHONGSHU, options, refs)

    @Test
    fun variantsForTwoLibraryPhotosComeFromACaptionJob() = runBlocking {
        val result = service.generateVariants(
            platform = SocialPlatform.XIAOHONGSHU,
            scenario = SocialPublishScenario.DAILY,
            topic = "周末的海边",
            context = SocialCaptionService.Context(generationOptions = options),
            token = token,
            orderedRefs = refs,
        )

        val pack = result.v2Pack!!
        assertTrue(pack.bodies.isNotEmpty())
        assertTrue(pack.bodies.all { it.text.startsWith("周末的海边") })
        assertTrue(result.variants.isNotEmpty())
        assertNull(result.failureMessageRes)
        // Both photos went up as JPEGs, their vision facts are now cached, and nothing is pending.
        assertEquals(refs.toSet(), pack.uploadedVLRefs)
        assertTrue(refs.all { perRefCache.hasCache(it, 0L, "default") })
        assertNull(recoveryStore.load())
    }

    @Test
    fun cachedPhotosAreSentWithoutTheirPixels() = runBlocking {
        generate("第一次")

        // Same refs again: the first run cached their vision facts, so none of their pixels are
        // uploaded.
        val second = generate("第二次").pack!!

        assertTrue(second.uploadedVLRefs.isEmpty())
        assertTrue(second.bodies.first().text.startsWith("第二次"))
    }

    @Test
    fun factsTheServerAlreadyHasAreRecoveredInsteadOfUploadingAgain() = runBlocking {
        generate("第一次")
        // As on a reinstalled device: the local vision cache is gone, the server still has the facts.
        for (ref in refs) perRefCache.invalidate(ref, 0L, "default")

        // With the local cache cleared, the facts come back from the server: nothing is uploaded,
        // yet the cache is filled again.
        val second = generate("重装之后").pack!!

        assertTrue(second.uploadedVLRefs.isEmpty())
        assertTrue(refs.all { perRefCache.hasCache(it, 0L, "default") })
    }

    @Test
    fun aPendingJobForTheSameInputsIsPickedUpInsteadOfANewOne() = runBlocking {
        // A 1-credit job created under this run's fingerprint: generate returns its bodies, with
        // topic 上次没等到的, instead of starting one for 这次的主题, then clears the store.
        recoveryStore.save(leftBehindJob("上次没等到的", credits = 1), SocialPlatform.XIAOHONGSHU, fingerprint())

        val pack = generate("这次的主题").pack!!

        assertTrue(pack.bodies.first().text, pack.bodies.first().text.startsWith("上次没等到的"))
        assertNull(recoveryStore.load())
    }

    @Test
    fun aPendingJobForOtherInputsIsLeftAlone() = runBlocking {
        // Saved under a fingerprint that differs from this run's, so a new job runs with this
        // topic; the store still ends empty.
        recoveryStore.save(leftBehindJob("别的选片", credits = 1), SocialPlatform.XIAOHONGSHU, "another-fingerprint")

        val pack = generate("这次的主题").pack!!

        assertTrue(pack.bodies.first().text.startsWith("这次的主题"))
        assertNull(recoveryStore.load())
    }

    @Test
    fun aFailedJobIsReportedAndForgotten() = runBlocking {
        // Two jobs of 60 credits fit the 100-credit allowance when created; the first one to run
        // spends it, so the second fails when it runs.
        val first = leftBehindJob("先跑的", credits = 60)
        val second = leftBehindJob("后跑的", credits = 60)
        assertEquals("succeeded", client.pollCaptionJobUntilTerminal(first, token).status)
        // The second job, saved as pending under this run's fingerprint, is the one generate picks
        // up and runs once only 40 credits remain.
        recoveryStore.save(second, SocialPlatform.XIAOHONGSHU, fingerprint())

        val outcome = generate("这次的主题")

        val error = outcome.error as SocialCaptionError.JobFailed
        assertEquals("INSUFFICIENT_CREDITS", error.code)
        assertNull(outcome.pack)
        assertNull(recoveryStore.load())
    }

    @Test
    fun aJobTheAllowanceCannotCoverIsRefusedAtCreation() = runBlocking {
        // 500 points against the 100-credit allowance: creation is refused with HTTP 402, so no
        // job is left to recover.
        val tooDear = SocialCaptionCreditCalculator.estimate(captionEnhancement = false).copy(totalPoints = 500)

        val outcome = generate("太贵了", estimate = tooDear)

        assertEquals(SocialCaptionError.Http(402), outcome.error)
        assertNull(recoveryStore.load())
    }

    @Test
    fun factsTaggedForAnotherPhotoAreNotGivenToAPhotoLeftWithout() {
        // Worked case: the untagged first photo's scene goes to a, the first ref, and the one
        // tagged c goes to c; b gets no entry rather than another photo's facts.
        val merged = SocialCaptionV2Orchestrator.mergeVisionFacts(
            photos = listOf(VisionPhotoFacts(scene = "沙滩"), VisionPhotoFacts(assetRef = "c", scene = "街角")),
            vlRefs = listOf("a", "b", "c"),
        )

        assertEquals("沙滩", merged["a"]?.scene)
        assertEquals("街角", merged["c"]?.scene)
        assertNull(merged["b"])
    }

    @Test
    fun withoutATokenNothingIsAsked() = runBlocking {
        // An empty token ends the call with neither a pack nor an error.
        val outcome = generate("没登录", authToken = "")

        assertNull(outcome.pack)
        assertNull(outcome.error)
    }
}
