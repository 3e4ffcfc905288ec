/*
 * Stores the user's reminder choice through LibraryScanReminderPreference and turns it into alarms
 * and notifications. requestReminder only records a date. Alarms are created later, when refresh
 * gets an Arm action from LibraryScanResumeNudgePolicy. Each alarm targets
 * LibraryScanReminderReceiver with ACTION_FIRE and an identifier, and the receiver calls
 * showReminderNotification. Alarm request codes and notification ids both come from
 * notificationIdFor(identifier). Cancellation walks reminderIdentifiers() to find every alarm and
 * notification.
 */
package com.sysatra.app.indexing

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.sysatra.app.MainActivity
import com.sysatra.app.R
import com.sysatra.feature.common.LibraryScanReminderGateway
import com.sysatra.feature.common.LibraryScanReminderPreference
import com.sysatra.feature.common.LibraryScanResumeNudgePolicy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Schedules the gentle “come back to organize” local reminder using
 * [AlarmManager.setExactAndAllowWhileIdle] + a notification channel.
 */
@Singleton
class LibraryScanReminderScheduler
  @Inject
  constructor(
    @ApplicationContext private val context: Context,
    private val preference: LibraryScanReminderPreference,
  ) : LibraryScanReminderGateway {
    // Copies the three persisted fields as they are right now; later changes to the preference do
    // not update the returned Snapshot.
    override fun snapshot(): LibraryScanReminderGateway.Snapshot =
      LibraryScanReminderGateway.Snapshot(
        requestedDate = preference.requestedDate,
        repeatsForWeek = preference.repeatsForWeek,
        wasArmed = preference.wasArmed,
      )

    override fun requestReminder(
      at: Date,
      repeatsForWeek: Boolean,
      now: Date,
    ) {
      // Drops any alarms and posted reminders left from an earlier choice before the new date is
      // stored; nothing is scheduled here.
      cancelAlarmsAndNotifications()
      val minimum = Date(now.time + LibraryScanResumeNudgePolicy.MINIMUM_SELECTION_LEAD_TIME_MS)
      // after() is strict. With now = T and a lead of L, a request for T+L or any earlier time is
      // stored as T+L, and later times are kept as given.
      val fireAt = if (at.after(minimum)) at else minimum
      preference.select(fireAt, repeatsForWeek)
    }

    // Forgets the selection first, then cancels every alarm and notification tied to a reminder
    // identifier.
    override fun clear() {
      preference.clear()
      cancelAlarmsAndNotifications()
    }

    // Lets the preference handle the return, then removes pending alarms and any reminder
    // notification already shown.
    override fun didReturnToApp() {
      preference.consumeOnReturn()
      cancelAlarmsAndNotifications()
    }

    override fun refresh(
      allowsBackgroundProcessing: Boolean,
      engineWorkRemains: Boolean,
      capabilities: LibraryScanResumeNudgePolicy.CapabilityState,
      userIsInForeground: Boolean,
      now: Date,
    ) {
      // The policy alone chooses among the five actions from these inputs, the stored date, the
      // armed flag and the weekly repeat.
      when (
        val action =
          LibraryScanResumeNudgePolicy.action(
            allowsBackgroundProcessing = allowsBackgroundProcessing,
            engineWorkRemains = engineWorkRemains,
            capabilities = capabilities,
            requestedDate = preference.requestedDate,
            userIsInForeground = userIsInForeground,
            now = now,
            hasArmedReminder = preference.wasArmed,
            repeatsForWeek = preference.repeatsForWeek,
          )
      ) {
        is LibraryScanResumeNudgePolicy.Action.Clear -> clear()
        is LibraryScanResumeNudgePolicy.Action.Expire -> {
          // Unlike Clear, Expire forgets the selection and alarms but leaves notifications that
          // have already been posted.
          preference.clear()
          cancelPendingAlarmsOnly()
        }
        is LibraryScanResumeNudgePolicy.Action.Arm -> {
          // Cancels first so that the alarms left afterwards are exactly the dates computed below.
          // If no date is stored, nothing is armed.
          cancelPendingAlarmsOnly()
          preference.requestedDate?.let { requestedDate ->
            preference.markArmed()
            LibraryScanResumeNudgePolicy.reminderDates(
              start = requestedDate,
              now = now,
              repeatsForWeek = preference.repeatsForWeek,
            ).forEachIndexed { index, fireAt ->
              scheduleAlarm(
                fireAt = fireAt,
                identifier =
                  if (index == 0) {
                    "library-scan-resume-nudge"
                  } else {
                    "library-scan-resume-nudge.day-$index"
                  },
              )
            }
          }
        }
        is LibraryScanResumeNudgePolicy.Action.CancelNotification -> didReturnToApp()
        is LibraryScanResumeNudgePolicy.Action.Retain -> Unit
      }
    }

    /** Called by [LibraryScanReminderReceiver] at the scheduled instant. */
    fun showReminderNotification(identifier: String) {
      // Creates or updates the channel right before posting; calling this again with the same id
      // does not add a second channel.
      ensureChannel()
      val launchIntent =
        Intent(context, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
          putExtra(EXTRA_OPEN_LIBRARY_SCAN, true)
        }
      // The fixed request code and FLAG_UPDATE_CURRENT mean all reminder notifications share one
      // launch PendingIntent.
      val pending =
        PendingIntent.getActivity(
          context,
          REQUEST_OPEN,
          launchIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      val notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(context.getString(R.string.library_scan_notify_resume_title))
          .setContentText(context.getString(R.string.library_scan_notify_resume_body))
          .setContentIntent(pending)
          .setAutoCancel(true)
          .setCategory(NotificationCompat.CATEGORY_REMINDER)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .build()
      // Uses the same id that cancelAlarmsAndNotifications cancels, and each day's identifier gets
      // its own notification.
      val id = notificationIdFor(identifier)
      // Any exception from posting is swallowed, so a failed post does not crash the broadcast
      // receiver.
      runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }

    private fun scheduleAlarm(
      fireAt: Date,
      identifier: String,
    ) {
      val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
      // A date already in the past, or too close, is moved to now plus the minimum interval
      // instead of being dropped.
      val triggerAt = maxOf(fireAt.time, System.currentTimeMillis() + LibraryScanResumeNudgePolicy.MINIMUM_TRIGGER_INTERVAL_MS)
      val pending = pendingIntent(identifier)
      try {
        // On Android 12 and later, without exact-alarm access the inexact variant is used, which
        // the system may defer. A SecurityException from the exact call also falls back to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          !alarmManager.canScheduleExactAlarms()
        ) {
          alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pending,
          )
        } else {
          alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pending,
          )
        }
      } catch (_: SecurityException) {
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
      }
    }

    private fun pendingIntent(identifier: String): PendingIntent {
      val intent =
        Intent(context, LibraryScanReminderReceiver::class.java).apply {
          action = ACTION_FIRE
          putExtra(EXTRA_IDENTIFIER, identifier)
        }
      // Intent matching ignores extras, so the per-identifier request code is what keeps each
      // day's PendingIntent separate.
      return PendingIntent.getBroadcast(
        context,
        notificationIdFor(identifier),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    private fun cancelAlarmsAndNotifications() {
      cancelPendingAlarmsOnly()
      val manager = NotificationManagerCompat.from(context)
      LibraryScanResumeNudgePolicy.reminderIdentifiers().forEach { identifier ->
        manager.cancel(notificationIdFor(identifier))
      }
    }

    // Removes alarms but not posted notifications. It must build the same component, action and
    // request code as pendingIntent to match.
    private fun cancelPendingAlarmsOnly() {
      val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
      LibraryScanResumeNudgePolicy.reminderIdentifiers().forEach { identifier ->
        val intent =
          Intent(context, LibraryScanReminderReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_IDENTIFIER, identifier)
          }
        val pending =
          PendingIntent.getBroadcast(
            context,
            notificationIdFor(identifier),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
          )
        if (pending != null) {
          alarmManager.cancel(pending)
          // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup returns null
          // for it.
          pending.cancel()
        }
      }
    }

    private fun ensureChannel() {
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      val channel =
        NotificationChannel(
          CHANNEL_ID,
          context.getString(R.string.library_scan_reminder_channel_name),
          NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
          description = context.getString(R.string.library_scan_reminder_channel_description)
        }
      manager.createNotificationChannel(channel)
    }

    // The hash may be negative and the sum wraps on overflow, but each identifier still maps to
    // one fixed id. Identifiers with equal hashes would share an id.
    private fun notificationIdFor(identifier: String): Int = NOTIFY_BASE + identifier.hashCode()

    companion object {
      const val CHANNEL_ID = "library_scan_reminder"
      // Shared by the alarm PendingIntents, the cancel lookup and the receiver's action check.
      const val ACTION_FIRE = "com.sysatra.app.LIBRARY_SCAN_REMINDER_FIRE"
      const val EXTRA_IDENTIFIER = "identifier"
      const val EXTRA_OPEN_LIBRARY_SCAN = "open_library_scan_settings"
      private const val NOTIFY_BASE = 42_100
      private const val REQUEST_OPEN = 42_110
    }
  }
