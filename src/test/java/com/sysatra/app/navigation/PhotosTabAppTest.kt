package com.sysatra.app.navigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.timeline.FakeMediaStore
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import org.junit.BeforeClass
import org.junit.Rule
import com.sysatra.feature.auth.StandInBackend
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Photos tab: the turbo scan keeps the screen on while it covers the timeline. */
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

    @Test
    fun theTurboScanKeepsTheScreenOnAndMarksTheTimelineCoveredWhileItRuns() {
        app.awaitPhoto("IMG_0051.jpg")
        val store = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).libraryScanProgressStore()
        val keepsScreenOn = { app.compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        app.compose.runOnUiThread { store.enterTurboMode() }
        app.compose.waitUntil(15_000) { keepsScreenOn() && TimelineAttentionGate.isCoveredByOrganizing }
        app.compose.runOnUiThread { store.exitTurboMode() }
        app.compose.waitUntil(15_000) { !keepsScreenOn() && !TimelineAttentionGate.isCoveredByOrganizing }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
