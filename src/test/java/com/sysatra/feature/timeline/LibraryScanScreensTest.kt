/*
 * Compose UI tests that render the turbo-scan screen and the scan-completion sheet directly. Each
 * test supplies fixed snapshot values and callback lambdas that only append a label to a list. The
 * test finds nodes by their string-resource text, clicks them, and then compares the recorded
 * labels and their order on the idle UI thread. The host-activity rule is ordered before the
 * compose rule, so it is applied around it.
 */
package com.sysatra.feature.timeline

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryScanCompletionSnapshot
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.TurboScanThermalPhase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library-scan screens: the turbo scan while it runs, and the sheet after it with where its tiles lead. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryScanScreensTest {
    /**
     * Order 0 makes this rule the outer one, set up before the compose rule at order 1 and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Expected texts are resolved from the same resources the screens use, so the tests don't
     * depend on the locale's wording.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aThermalPauseIsShownAndTheTurboScanCanGoToTheBackgroundOrStop() {
        // Holds the order in which the two buttons' callbacks fire.
        val chosen = mutableListOf<String>()
        compose.setContent {
            TurboScanFullScreen(
                progress = LibraryScanProgress(isRunning = true, thermalPhase = TurboScanThermalPhase.Paused),
                capability = LibraryCapabilityProgressSnapshot(rows = emptyList()),
                previews = emptyMap(),
                selectedPreviewKind = null,
                showsPreviewPerformanceHint = false,
                onContinueInBackground = { chosen += "background" },
                onStopScan = { chosen += "stop" },
            )
        }
        // The paused title can match more than one node, so only the first match is required to
        // exist.
        compose.onAllNodesWithText(context.getString(R.string.timeline_turbo_paused_title)).onFirst().assertExists()
        // Each button is scrolled into view before the click, because it may sit below the visible
        // part of the screen.
        compose.onNodeWithText(context.getString(R.string.timeline_turbo_continue_background_v2)).performScrollTo().performClick()
        compose.onNodeWithText(context.getString(R.string.timeline_turbo_stop_scan)).performScrollTo().performClick()
        // The list must read background and then stop, one entry per tap, in tap order.
        compose.runOnIdle { assertEquals(listOf("background", "stop"), chosen) }
    }

    @Test
    fun aCompletionTileWithFindingsOpensItsListAndAnEmptyOneDoesNot() {
        val opened = mutableListOf<String>()
        compose.setContent {
            // With no duplicates and three screenshots, one tile is empty and one has findings.
            LibraryScanCompletionSheet(
                snapshot = LibraryScanCompletionSnapshot(processedCount = 120, duplicatePhotos = 0, screenshotCount = 3),
                onDismiss = { opened += "dismiss" },
                onNavigateToPrintReady = { opened += "print" },
                onNavigateToScreenshots = { opened += "screenshots" },
                onNavigateToDuplicates = { opened += "duplicates" },
            )
        }
        // The body line is formatted with the processed count, 120.
        compose.onNodeWithText(context.getString(R.string.timeline_scan_done_body, 120)).assertExists()
        // This tap on the empty duplicates tile must add nothing; the expected list at the end
        // proves that.
        compose.onNodeWithText(context.getString(R.string.timeline_scan_stat_duplicates)).performClick()
        compose.onNodeWithText(context.getString(R.string.timeline_scan_stat_screenshots)).performClick()
        // Something was found, so the "all clean" line stays off.
        compose.onNodeWithText(context.getString(R.string.timeline_scan_clean)).assertDoesNotExist()
        // The done button triggers onDismiss.
        compose.onNodeWithText(context.getString(R.string.timeline_done)).performClick()
        // Only the screenshots tile navigated and the done button dismissed; duplicates and print
        // were never recorded.
        compose.runOnIdle { assertEquals(listOf("screenshots", "dismiss"), opened) }
    }
}
