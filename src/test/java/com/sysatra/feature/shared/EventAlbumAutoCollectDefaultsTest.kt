/*
 * Checks the window and person rule that a newly joined event album gets by default, built from
 * stores on a Robolectric context.
 */
package com.sysatra.feature.shared

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The window a newly joined event album starts with. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventAlbumAutoCollectDefaultsTest {
    @Test
    fun theDefaultWindowRunsFromNoonTheDayBeforeToNoonThreeDaysOn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The trailing lambda throws if it is ever called; these defaults never need it.
        val defaults = EventAlbumAutoCollectMemberDefaults(
            EventAlbumAutoCollectSettingsStore(context),
            EventAlbumAutoCollectIgnoreStore(context),
            EventAlbumAutoCollectPreviewStore(context),
        ) { error("not used") }
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Worked case in UTC: at 15:30 on 10 May the window starts at noon on 9 May and ends at
        // noon on 13 May.
        val now = calendar.apply { clear(); set(2026, Calendar.MAY, 10, 15, 30) }.time

        val settings = defaults.defaultSettings(now, calendar)

        fun utc(day: Int, hour: Int) = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            .apply { clear(); set(2026, Calendar.MAY, day, hour, 0) }.timeInMillis
        assertEquals(utc(9, 12), settings.windowStartEpochMs)
        assertEquals(utc(13, 12), settings.windowEndEpochMs)
        assertTrue(settings.isEnabled)
        // With two names and a minimum of 2 the person rule keeps 2.
        assertEquals(2, defaults.personRuleSettings(listOf("Ann", "Bo"), 2).personMinimumCooccurrence)
    }
}
