package com.sysatra.app.navigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.feature.timeline.R
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Photos tab: actions of a selection, and the turbo scan keeping the screen on while it covers the timeline. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = SignedInTabs()

    /** Two device photos, readable by the app before the tabs first show. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val day = LocalDate.of(2024, 7, 20)
            FakeMediaStore.install(FakeMediaStore.image(51, day, "IMG_0051.jpg"), FakeMediaStore.image(52, day, "IMG_0052.jpg"))
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        }
    }).around(app)

    private fun awaitPhoto(name: String) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun selectedPhotosAreReclassifiedFromTheSelectionBar() {
        awaitPhoto("IMG_0051.jpg")
        app.compose.onNodeWithText(context.getString(R.string.timeline_select)).performClick()
        app.compose.onNodeWithContentDescription("IMG_0051.jpg").performClick()
        app.compose.onNodeWithText(context.getString(R.string.timeline_reclassify)).performScrollTo().performClick()
        app.compose.onNodeWithText(context.getString(R.string.timeline_reclassify_screenshots)).performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("Done:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theTurboScanKeepsTheScreenOnAndMarksTheTimelineCoveredWhileItRuns() {
        awaitPhoto("IMG_0051.jpg")
        val store = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).libraryScanProgressStore()
        val keepsScreenOn = { app.compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        app.compose.runOnUiThread { store.enterTurboMode() }
        app.compose.waitUntil(15_000) { keepsScreenOn() && TimelineAttentionGate.isCoveredByOrganizing }
        app.compose.runOnUiThread { store.exitTurboMode() }
        app.compose.waitUntil(15_000) { !keepsScreenOn() && !TimelineAttentionGate.isCoveredByOrganizing }
    }
}
