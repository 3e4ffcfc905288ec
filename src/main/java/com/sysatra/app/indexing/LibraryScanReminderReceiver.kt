/*
 * Receives the reminder alarm broadcasts and device boot. It reaches app-scoped objects through
 * the Hilt entry point. It then either posts the reminder notification for the alarm's identifier
 * or, after boot, marks the stored reminder as unarmed.
 */
package com.sysatra.app.indexing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sysatra.app.di.AppEntryPoint
import dagger.hilt.android.EntryPointAccessors

class LibraryScanReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val app = context.applicationContext
    val entry = EntryPointAccessors.fromApplication(app, AppEntryPoint::class.java)
    when (intent?.action) {
      LibraryScanReminderScheduler.ACTION_FIRE -> {
        // A missing extra falls back to the identifier the scheduler gives the first reminder
        // date, so that notification id is used.
        val identifier =
          intent.getStringExtra(LibraryScanReminderScheduler.EXTRA_IDENTIFIER)
            ?: "library-scan-resume-nudge"
        entry.libraryScanReminderScheduler().showReminderNotification(identifier)
      }
      // Alarms set through AlarmManager are cleared by a reboot, so the stored armed flag is reset
      // to match.
      Intent.ACTION_BOOT_COMPLETED -> entry.libraryScanReminderPreference().markUnarmed()
    }
  }
}
