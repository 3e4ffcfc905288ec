/*
 * Drives the signed-in app's Compose UI along the paths a user would take to the memoir screens.
 * The Photos tab's weak suggestion opens the publishing hub. From there the tests either reach the
 * memoir library and reader, or build the memory timeline and write a memoir from the form. Before
 * the app starts, a rule chain stores today's photo, a geocoding cache row for its coordinates,
 * and one saved memoir that uses that photo as its cover. Helpers wait for visible text with
 * timeouts, and each test walks its path again from the hub. The last test first spends the
 * account's allowance through SocialCaptionClient, so a second paid sketch reaches the credits
 * paywall.
 */
package com.sysatra.feature.socialpublish

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.app.navigation.TodaysPhoto
import com.sysatra.core.database.GeocodingCacheEntity
import com.sysatra.core.database.GeocodingGridKey
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.domain.PublishRecommendationCopy
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRecordAssembler
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionJobCreateRequest
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.ui.CaptionCreditsPaywallCopy
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Memoirs, reached as a user does: Photos tab → the hub's weak suggestion → publishing hub → memoir library → reader, or the memoir form → its preview. */
@RunWith(RobolectricTestRunner::class)
class MemoirAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The helpers use this rule's compose test rule for every lookup and click, and its backend's
     * token store for direct calls.
     */
    private val app = SignedInTabs()

    /** Today's photo, taken in a city the app has named, and a memoir illustrated with it. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(
        TodaysPhoto(35.0394 to 135.7292) {
            // The grid key is computed from the same coordinates as the photo, so the photo's
            // location matches this resolved row.
            geocodingCacheDao().upsert(
                GeocodingCacheEntity(
                    gridKey = GeocodingGridKey.key(35.0394, 135.7292), adminArea = "Kyoto", locality = "Kyoto",
                    country = "Japan", isoCountryCode = "JP", displayName = "Kamigyo, Kyoto", geocodingState = "resolved",
                ),
            )
            // The memoir uses ref "53" as its cover and only photo and is dated in the current
            // year; its single paragraph block is the text the reader helper waits for.
            MemoirGenerationStore(this).save(
                MemoirRecordAssembler.Snapshot(
                    sourceJobId = "job-53", variantId = "v1", title = "那年夏天", coverRef = "53", style = "warm",
                    lengthPreset = "standard", billingMode = "credits", creditsCharged = 3, selectedYears = listOf(LocalDate.now().year),
                    orderedPhotoRefs = listOf("53"), blocksJson = """[{"id":"b1","kind":"paragraph","text":"我们在海边住了三天。"}]""", photoCap = null,
                ),
            )
        },
    ).around(app)

    /**
     * Waits up to 15 seconds for at least one node carrying the text, matched exactly unless
     * substring is set; Compose's waitUntil fails the test on timeout.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun openHub() {
        // The hub is reached by tapping the weak suggestion's learn-style action on the Photos
        // tab.
        val learnStyle = context.getString(PublishRecommendationCopy.weakSuggestLearnStyleActionRes())
        awaitText(learnStyle)
        app.compose.onNodeWithText(learnStyle).performClick()
    }

    /** The hub builds the memory timeline (its Generate goes; the character sketch's stays). */
    private fun buildTimeline() {
        openHub()
        val generate = context.getString(R.string.memoir_hub_generate_action)
        awaitText(generate)
        // Takes the first matching node and scrolls it into view before the click.
        app.compose.onAllNodes(hasText(generate))[0].performScrollTo().performClick()
        // At first there are two Generate buttons, one for the timeline and one for the character
        // sketch; the timeline is done once only one is left, waiting up to 30 seconds.
        app.compose.waitUntil(30_000) { app.compose.onAllNodes(hasText(generate)).fetchSemanticsNodes().size == 1 }
    }

    private fun openReader() {
        openHub()
        // The library row's label ends with " · 1", the count of the one seeded memoir.
        val library = context.getString(R.string.memoir_library_title) + " · 1"
        awaitText(library)
        app.compose.onNodeWithText(library).performScrollTo().performClick()
        awaitText("那年夏天")
        app.compose.onNodeWithText("那年夏天").performClick()
        // The reader is open once the seeded paragraph text shows.
        awaitText("我们在海边住了三天。")
    }

    @Test
    fun continueEditingOpensTheMemoirInTheDraftEditor() {
        openReader()
        app.compose.onNodeWithText(context.getString(R.string.memoir_reader_continue_editing)).performClick()
        // Substring match, since the label goes on after this prefix.
        awaitText("Draft preview deliver to", substring = true)
    }

    @Test
    fun theIllustrationPickerKeptAsItIsLeavesTheIllustrations() {
        openReader()
        app.compose.onNodeWithText(context.getString(R.string.memoir_reader_illustrations)).performClick()
        awaitText(context.getString(R.string.memoir_picker_section))
        // The picker's done button is found by a label prefix that includes the count of 1, and it
        // is tapped without changing the selection.
        app.compose.onNodeWithText("Done: 1,", substring = true).performClick()
        awaitText(context.getString(R.string.memoir_reader_illustrations_unchanged))
    }

    /** The form, opened from the hub, writes a memoir and shows its result. */
    private fun writeMemoirFromTheForm() {
        buildTimeline()
        app.compose.onNodeWithText(context.getString(R.string.memoir_generation_entry)).performScrollTo().performClick()
        // The form picks the timeline's photos of the city; written on the first free generation, it is saved.
        val write = hasText(context.getString(R.string.memoir_style_save_to_calendar)) and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(write).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(write).performScrollTo().performClick()
        val preview = context.getString(R.string.memoir_generation_result_open_preview)
        // Writing can take longer, so the result's preview action gets up to 30 seconds.
        app.compose.waitUntil(30_000) { app.compose.onAllNodes(hasText(preview)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMemoirWrittenFromTheFormOpensInItsPreview() {
        writeMemoirFromTheForm()
        app.compose.onNodeWithText(context.getString(R.string.memoir_generation_result_open_preview)).performClick()
        awaitText(context.getString(R.string.memoir_reader_continue_editing))
    }

    @Test
    fun theLibraryRowOfAWrittenMemoirLeavesTheFormForTheHub() {
        writeMemoirFromTheForm()
        app.compose.onNodeWithText(context.getString(R.string.memoir_library_title)).performClick()
        // Showing the memoir generation entry again means the form was left and the hub is back on
        // screen.
        awaitText(context.getString(R.string.memoir_generation_entry))
    }

    @Test
    fun aPaidSketchOnASpentAllowanceRaisesTheCreditsPaywall() {
        // The account's free monthly allowance is spent on a caption job the stand-in charges in full.
        runBlocking {
            // This token belongs to the account that SignedInTabs signed in, so the charge lands
            // on the same account the UI uses.
            val token = app.backend.tokenStore.getAccessToken()!!
            val client = SocialCaptionClient(NetworkModule.provideOkHttpClient(app.backend.tokenStore, context))
            // A one-photo caption request on ref "53" with expectedCredits of 100.
            val request = CaptionJobCreateRequest(
                orderedAssetRefs = listOf("53"), expectedCredits = 100, imageSlots = emptyList(), platform = SocialPlatform.XIAOHONGSHU,
                batchContext = PhotoBatchCaptionContext("spend", 0, 0, emptyList(), emptyList(), "spend", emptyList()),
                styleProfileToneOnly = "", negativeStyleConstraints = emptyList(), droppedHashtags = emptyList(),
            )
            // Polls until the job reaches a terminal state, and requires it to have succeeded so
            // the charge is counted.
            assertEquals("succeeded", client.pollCaptionJobUntilTerminal(client.createCaptionJob(request, token), token).status)
        }
        // The timeline is built first, then the first sketch is free.
        buildTimeline()
        val generate = context.getString(R.string.memoir_sketch_generate_action)
        app.compose.onNodeWithText(generate).performScrollTo().performClick()
        // The history title with " · 1" shows that the first sketch was saved.
        awaitText(context.getString(R.string.memoir_sketch_history_title) + " · 1")
        // Another one is paid: confirmed, it is refused for want of credits and the paywall shows.
        app.compose.onNodeWithText(generate).performScrollTo().performClick()
        // A further sketch asks for confirmation before it runs.
        awaitText(context.getString(R.string.memoir_common_confirm))
        app.compose.onNodeWithText(context.getString(R.string.memoir_common_confirm)).performClick()
        // The paywall's alert title appearing means the paid request was refused.
        awaitText(context.getString(CaptionCreditsPaywallCopy.alertTitleRes()))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
