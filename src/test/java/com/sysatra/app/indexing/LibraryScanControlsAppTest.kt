package com.sysatra.app.indexing

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.R
import com.sysatra.app.SysaTraApplication
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.common.LibraryScanPauseState
import com.sysatra.feature.timeline.FakeMediaStore
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The scan controls outside the app's screens, through the app's Hilt singletons and the manifest's
 * receivers: the pause/resume buttons of the indexing notification and the "come back" reminder.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryScanControlsAppTest {
    private val context = ApplicationProvider.getApplicationContext<SysaTraApplication>()
    private val app = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun start() {
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        app.libraryScanReminderScheduler().clear()
        // A scan under way with work left, as the index worker reports it.
        app.libraryScanProgressStore().markStarted(totalCount = 100, processedCount = 10)
    }

    @After
    fun stop() {
        app.libraryScanReminderScheduler().clear()
        // No scan is left recorded as running for the next test's app to find.
        app.libraryScanProgressStore().markIdle()
        idle()
    }

    private fun tapAction(notificationId: Int, title: Int) {
        val notification = notifications.getNotification(notificationId)
        val action = notification.actions.single()
        assertEquals(context.getString(title), action.title.toString())
        action.actionIntent.send()
        idle()
    }

    @Test
    fun pauseAndResumeOnTheIndexingNotificationReachTheScan() {
        val store = app.libraryScanProgressStore()
        LibraryIndexForeground.notifyContent(context, processed = 10, total = 100, paused = false)

        tapAction(LibraryIndexForeground.CONTENT_NOTIFICATION_ID, R.string.library_index_notification_action_pause)
        assertEquals(LibraryScanPauseState.SoftPaused, store.pauseState())
        assertTrue(store.isPauseRequested())

        // The capsule was republished in its paused form, offering resume.
        tapAction(LibraryIndexForeground.CONTENT_NOTIFICATION_ID, R.string.library_index_notification_action_resume)
        assertEquals(LibraryScanPauseState.Active, store.pauseState())
        assertFalse(store.isPauseRequested())
    }

    @Test
    fun leavingWithWorkLeftArmsTheReminderWhichFiresAndIsForgottenOnReboot() {
        // Photos on the device that the index has not reached: the coverage report shows work left.
        FakeMediaStore.install(FakeMediaStore.image(1, LocalDate.of(2024, 5, 1), "IMG_1.jpg"), FakeMediaStore.image(2, LocalDate.of(2024, 5, 1), "IMG_2.jpg"))
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        val now = Date()
        // The app's start-up work (its own coverage report among it) settles in the background: the
        // user asks for the reminder and leaves again, the scan still under way, until it is armed.
        run {
            repeat(100) {
                runBlocking { context.placeCoveragePublisher.refresh() }
                app.libraryScanProgressStore().markStarted(totalCount = 100, processedCount = 10)
                app.libraryScanReminderScheduler().requestReminder(Date(now.time + 3 * 3_600_000L), repeatsForWeek = false, now = now)
                context.libraryScanReminderLifecycle.refresh(userIsInForeground = false)
                if (app.libraryScanReminderPreference().wasArmed) return@run
                idle()
                Thread.sleep(20)
            }
        }

        assertTrue(app.libraryScanReminderPreference().wasArmed)
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime > now.time)
        alarm.operation!!.send()
        idle()

        val reminder = notifications.allNotifications.single {
            it.extras.getString("android.title") == context.getString(R.string.library_scan_notify_resume_title)
        }
        val open = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(LibraryScanReminderScheduler.EXTRA_OPEN_LIBRARY_SCAN, false))

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        idle()
        assertFalse(app.libraryScanReminderPreference().wasArmed)
    }
}
