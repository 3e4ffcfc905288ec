/*
 * Makes sure the default push channel exists with high importance, deleting any existing copy that
 * has lower importance first. It then creates the channel with vibration, a badge and public
 * lock-screen visibility.
 */
package com.sysatra.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.sysatra.app.R

object PushNotificationChannels {
    private const val TAG = "PushNotificationChannels"

    const val DEFAULT_ID = "sysatra_default"

    fun ensureHighImportance(context: Context) {
        // Without a NotificationManager service the call returns quietly.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = nm.getNotificationChannel(DEFAULT_ID)
        if (existing != null && existing.importance < NotificationManager.IMPORTANCE_HIGH) {
            // Importance cannot be raised on an existing channel, so recreate it.
            Log.d(TAG, "recreate $DEFAULT_ID importance=${existing.importance} → HIGH")
            nm.deleteNotificationChannel(DEFAULT_ID)
        }
        val channel = NotificationChannel(
            DEFAULT_ID,
            context.getString(R.string.push_channel_default_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.push_channel_default_description)
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        // When a high-importance channel already exists, this call only updates its name and
        // description, and keeps the other settings it already has.
        nm.createNotificationChannel(channel)
    }
}
