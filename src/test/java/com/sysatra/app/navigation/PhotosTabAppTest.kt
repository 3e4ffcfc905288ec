/*
 * Drives the Photos tab of a signed-in MainActivity under Robolectric, with two fake device JPEGs
 * (media ids 51 and 52) installed before SignedInTabs launches the activity. The RuleChain sets
 * the order: the ExternalResource's before() runs outside `app`, so the media rows exist when the
 * tabs first query them. Most tests go through selectAndTap, which ticks the first photo and taps
 * a named selection-bar action, then wait for the text or stored change that action should
 * produce. The turbo-scan test calls the app's scan progress store directly, and the permission
 * test changes Robolectric's permission shadows and cycles the activity's lifecycle.
 */
package com.sysatra.app.navigation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.database.DatabaseModule
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.TimelineLibraryChip
import com.sysatra.feature.timeline.TimelineLibraryChipCopy
import com.sysatra.feature.timeline.R
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import com.sysatra.feature.auth.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import com.sysatra.feature.socialpublish.domain.SearchSelectionPlacePolicy
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Photos tab: the turbo scan keeps the screen on while it covers the timeline; a selection's system share, set place, reclassify and mosaic. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Not annotated as a rule itself: it runs only as the inner rule of [chain], so the fake media
     * rows are in place first.
     */
    private val app = SignedInTabs()

    /** Two device photos, readable by the app before the tabs first show. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Later steps look these rows up by media id 51 and 52 and wait for the name
            // IMG_0051.jpg.
            FakeMediaStore.installJpegs(51, 52)
        }
    }).around(app)

    /** Selects the first photo through the Photos tab's Select button and its tick, then taps the selection bar's [action]. */
    private fun selectAndTap(action: String) {
        app.awaitPhoto("IMG_0051.jpg")
        // Select puts the grid into selection mode, and only then do cells carry the unselected
        // content description waited for below.
        app.compose.onNodeWithText(context.getString(R.string.timeline_select)).performClick()
        val unselected = context.getString(com.sysatra.feature.common.R.string.photo_grid_cd_unselected)
        // waitUntil polls until the condition holds and throws once 15 s pass, so a missing grid
        // fails the test here rather than at the click.
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithContentDescription(unselected).fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is the first cell in semantics order; one ticked photo is enough for the
        // selection bar to offer its actions.
        app.compose.onAllNodesWithContentDescription(unselected)[0].performClick()
        // Polling onAllNodes tolerates zero matches while the bar appears, whereas onNodeWithText
        // would fail at once on no match.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(action)).fetchSemanticsNodes().isNotEmpty() }
        // The action may sit outside the bar's visible area, so it is scrolled into view before
        // the click.
        app.compose.onNodeWithText(action).performScrollTo().performClick()
    }

    @Test
    fun aSelectedPhotoGoesToTheSystemShareSheet() {
        selectAndTap(context.getString(com.sysatra.app.R.string.timeline_system_share))
        // The shadow records activities the app starts, so the share intent can be read without a
        // real chooser.
        val started = shadowOf(app.compose.activity)
        // peekNextStartedActivity leaves the intent queued; the next line's nextStartedActivity
        // then takes it off the queue.
        app.compose.waitUntil(15_000) { started.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the actual send intent in EXTRA_INTENT, which is the one checked.
        val send = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // An authority of "media" means the shared stream is a MediaStore content URI of the
        // device photo.
        assertEquals("media", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)
    }

    @Test
    fun settingASelectionsPlaceOnAFreeAccountOpensTheMembershipUpgrade() {
        // The account from SignedInTabs is fresh, so setting a place leads to the membership
        // screen, whose title is the pass condition.
        selectAndTap(context.getString(SearchSelectionPlacePolicy.setPlaceLabelRes()))
        val membership = context.getString(com.sysatra.feature.billing.R.string.membership_title)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(membership)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSelectedPhotoReclassifiedAsAScreenshotIsStoredAsOne() {
        selectAndTap(context.getString(R.string.timeline_reclassify))
        app.compose.onNodeWithText(context.getString(R.string.timeline_reclassify_screenshots)).performClick()
        // The confirmation text is built with the Screenshots chip's title, so the match follows
        // that title's wording.
        val done = context.getString(R.string.timeline_reclassify_done, context.getString(TimelineLibraryChipCopy.titleRes(TimelineLibraryChip.Screenshots)))
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(done)).fetchSemanticsNodes().isNotEmpty() }
        // A separate database instance reads what the app wrote, and is closed after the read.
        val database = DatabaseModule.provideDatabase(context)
        // getById can return null for a missing row, and such a null does not count as a screen
        // capture in the assertion.
        val kinds = runBlocking { listOf(51L, 52L).map { database.localAssetDao().getById(it)?.contentKindRaw } }
        database.close()
        // Only the first photo was selected, so exactly one of ids 51 and 52 should hold the
        // screen-capture kind; two would mean the whole library changed.
        assertEquals(1, kinds.count { it == PhotoContentKind.ScreenCapture.raw })
    }

    @Test
    fun aMosaicOfASelectionUnderNinePhotosFirstAsksForNine() {
        // One selected photo is under nine, so the mosaic entry shows its need-nine hint instead
        // of opening a mosaic.
        selectAndTap(context.getString(com.sysatra.feature.mosaic.R.string.mosaic_entry_action))
        val hint = hasText(context.getString(com.sysatra.feature.mosaic.R.string.mosaic_need_nine_selected))
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hint).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(context.getString(com.sysatra.feature.mosaic.R.string.mosaic_got_it)).performClick()
        // The hint must disappear after its acknowledgement button is tapped.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hint).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theTurboScanKeepsTheScreenOnAndMarksTheTimelineCoveredWhileItRuns() {
        app.awaitPhoto("IMG_0051.jpg")
        // The store comes from the app's Hilt graph, so it is the same instance the running screen
        // observes.
        val store = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).libraryScanProgressStore()
        // A lambda, so each poll re-reads the window's current flags.
        val keepsScreenOn = { app.compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        app.compose.runOnUiThread { store.enterTurboMode() }
        // TimelineAttentionGate is read as a global flag; both the window flag and the gate must
        // be set before the wait ends.
        app.compose.waitUntil(15_000) { keepsScreenOn() && TimelineAttentionGate.isCoveredByOrganizing }
        app.compose.runOnUiThread { store.exitTurboMode() }
        // Leaving turbo mode must clear both again, proving the screen-on flag is tied to the scan
        // and not left set.
        app.compose.waitUntil(15_000) { !keepsScreenOn() && !TimelineAttentionGate.isCoveredByOrganizing }
    }

    @Test
    fun aRefusedPhotoAccessSendsTheUserToTheSettings() {
        // Refused in the system's dialog, which paused the app: the system now offers a rationale.
        shadowOf(app.compose.activity.application).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        shadowOf(app.compose.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true)
        // Moving to STARTED pauses the activity and RESUMED resumes it, so checks the app runs on
        // resume see the refused permission.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The pass condition is the literal button text, which the screen must show exactly.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("打开设置")).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before the activity and its graph exist; SignedInTabs checks the base URL
            // system property this sets and throws otherwise.
            StandInBackend.serverForApp()
        }
    }
}
