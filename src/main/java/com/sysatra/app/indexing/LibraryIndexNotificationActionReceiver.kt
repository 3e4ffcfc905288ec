package com.sysatra.app.indexing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.feature.common.LibraryScanUserMode
import dagger.hilt.android.EntryPointAccessors

/** Pause and resume buttons on the indexing notification ([LibraryIndexForeground]). */
class LibraryIndexNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val entry = EntryPointAccessors.fromApplication(context.applicationContext, AppEntryPoint::class.java)
    when (intent?.action) {
      // The same soft pause as the in-app "background only" mode: the capsule stays, showing
      // its paused form.
      LibraryIndexForeground.ACTION_PAUSE -> entry.libraryScanSchedulerGateway().softPauseOrganizing()
      LibraryIndexForeground.ACTION_RESUME ->
        entry.libraryScanSchedulerGateway().applyUserScanMode(LibraryScanUserMode.FullScan)
    }
  }
}
