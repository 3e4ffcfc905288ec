/*
 * Drives the event album preview sheet and its window date-time picker as Compose UI tests under
 * Robolectric. The host rule registers ComponentActivity with the shadow package manager, and the
 * compose rule, ordered after it, then launches that activity to show each screen. Each test
 * passes in a request or value, records the onConfirm, onDismiss or onValueChange callbacks into
 * local variables, clicks through the UI and asserts on what was recorded. Button labels are
 * looked up through EventAlbumCopy resource ids, so the finders follow the app's strings.
 */
package com.sysatra.feature.albums

import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.shared.AlbumPreviewConfirmation
import com.sysatra.feature.shared.EventAlbumPreviewAsset
import com.sysatra.feature.shared.EventAlbumPreviewCohort
import com.sysatra.feature.shared.EventAlbumPreviewRequest
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The auto-collect preview of an event album: what the user keeps, skips and leaves for later. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventAlbumPreviewSheetTest {
    /** Registers ComponentActivity, which the manifest does not declare, for the compose rule. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Runs before every test. Without this registration the compose rule has no declared
        // activity to launch.
        override fun before() {
            val application = ApplicationProvider.getApplicationContext<Application>()
            val info = ActivityInfo().apply {
                name = ComponentActivity::class.java.name
                packageName = application.packageName
            }
            // addOrUpdateActivity replaces any earlier entry, so registering again on each test
            // does not collide.
            shadowOf(application.packageManager).addOrUpdateActivity(info)
        }
    }

    /**
     * Order 1 makes this rule start after host, once ComponentActivity is already registered.
     */
    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aSkippedPhotoIsLeftOutAndTheRestIsAdded() {
        // One cohort for album event-1 with three assets, ids 1, 2 and 3, each with its own
        // content URI.
        val request = EventAlbumPreviewRequest(
            cohorts = listOf(
                EventAlbumPreviewCohort(
                    albumId = "event-1",
                    albumTitle = "Trip",
                    assets = listOf("1", "2", "3").map { EventAlbumPreviewAsset(localAssetId = it, uri = "content://media/$it") },
                ),
            ),
        )
        val confirmed = mutableListOf<AlbumPreviewConfirmation>()
        var dismissed = false
        compose.setContent {
            EventAlbumAutoCollectPreviewSheet(
                request = request,
                onConfirm = { confirmed += it },
                onDismiss = { dismissed = true },
            )
        }
        // Only the first skip control is clicked. The assertion below expects it to belong to
        // asset 1.
        compose.onAllNodesWithContentDescription(context.getString(EventAlbumCopy.previewSkipA11yRes())).onFirst().performClick()
        // The confirm label is formatted with 2 and 1: with one of three skipped, two are added
        // and one is skipped. The finder fails if the label does not show exactly those counts.
        compose.onNodeWithText(context.getString(EventAlbumCopy.previewConfirmAddSkippedRes(), 2, 1)).performClick()
        // Dismissal may come after the click returns, so this polls until onDismiss has run, for
        // up to five seconds.
        compose.waitUntil(timeoutMillis = 5_000) { dismissed }
        // Exactly one confirmation is expected: album event-1, adding 2 and 3, skipping 1, with an
        // empty fourth list.
        assertEquals(listOf(AlbumPreviewConfirmation("event-1", listOf("2", "3"), listOf("1"), emptyList())), confirmed)
    }

    @Test
    fun laterClosesWithoutConfirming() {
        var dismissed = false
        var confirmedAny = false
        compose.setContent {
            EventAlbumAutoCollectPreviewSheet(
                request = EventAlbumPreviewRequest(
                    cohorts = listOf(EventAlbumPreviewCohort("event-1", "Trip", listOf(EventAlbumPreviewAsset("1", "content://media/1")))),
                ),
                onConfirm = { confirmedAny = true },
                onDismiss = { dismissed = true },
            )
        }
        // Later must dismiss the sheet straight away: the asserts below do not wait.
        compose.onNodeWithText(context.getString(EventAlbumCopy.previewLaterRes())).performClick()
        assertTrue(dismissed)
        // onConfirm must never fire on this path.
        assertTrue(!confirmedAny)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aDigitTypedAfterTheShownHourSetsTheWindowHour() {
        // A local-time value with hour, minute and second at zero, so the hour field starts at
        // "00".
        val midnight = Calendar.getInstance().apply { set(2024, Calendar.MAY, 1, 0, 0, 0) }.time
        var picked: Date? = null
        compose.setContent { EventAlbumWindowDateTimePicker(label = "Start", value = midnight, onValueChange = { picked = it }) }
        // Clicking the label opens the picker dialog.
        compose.onNodeWithText("Start").performClick()
        // The hour field shows "00"; typing 7 after it reads as 07.
        val hour = compose.onAllNodes(hasSetTextAction()).onFirst()
        // Puts the cursor at offset 2, after both digits, so the 7 is appended rather than
        // replacing the text.
        hour.performTextInputSelection(TextRange(2))
        hour.performTextInput("7")
        // The OK label comes from the app module's strings. The scroll is there because the button
        // can lie outside the visible part of the dialog.
        compose.onNodeWithText(context.getString(com.sysatra.app.R.string.action_ok)).performScrollTo().performClick()
        // picked!! throws if onValueChange never fired. The hour is read in the default time zone,
        // the same one used to build the starting value.
        assertEquals(7, Calendar.getInstance().apply { time = picked!! }.get(Calendar.HOUR_OF_DAY))
    }
}
