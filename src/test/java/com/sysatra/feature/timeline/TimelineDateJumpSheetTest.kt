package com.sysatra.feature.timeline

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.feature.auth.ComposeHostActivityRule
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jump-to-date calendar sheet: the day picked becomes the local start of that day; days after today can't be picked. */
@RunWith(RobolectricTestRunner::class)
// Tall enough for the whole calendar month to be laid out.
@Config(qualifiers = "w400dp-h1200dp")
class TimelineDateJumpSheetTest {
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun LocalDate.localStart() = atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** A day cell of the calendar, named as the picker reads it out (e.g. "Tuesday, December 1, 2026"). */
    private fun day(date: LocalDate) =
        compose.onNode(hasText(date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)), substring = true))

    private fun confirm() =
        compose.onAllNodes(hasText(context.getString(TimelineDateJumpCopy.actionRes())) and hasClickAction()).onFirst().performClick()

    @Test
    fun thePickedDayIsJumpedToAndAFutureDayIsNotOffered() {
        val jumps = mutableListOf<Long>()
        compose.setContent { TimelineDateJumpSheet(onJump = { jumps += it }, onDismiss = {}) }
        val today = LocalDate.now()

        // Unchanged, the sheet jumps to today.
        confirm()
        compose.waitForIdle()
        assertEquals(today.localStart(), jumps.last())

        if (today.plusDays(1).month == today.month) {
            day(today.plusDays(1)).assertIsNotEnabled()
        }

        day(today.withDayOfMonth(1)).performClick()
        confirm()
        compose.waitForIdle()
        assertEquals(today.withDayOfMonth(1).localStart(), jumps.last())
    }
}
