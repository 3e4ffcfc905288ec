package com.sysatra.feature.albums

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Opens the system's internal storage settings screen; a failure to start
 * the activity is ignored.
 */
object TransferCloudStorageManageAction {
    /**
     * NEW_TASK lets a non-Activity context start the settings screen, and runCatching swallows a
     * missing activity.
     */
    fun open(context: Context) {
        val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
    }
}
