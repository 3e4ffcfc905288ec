/*
 * Starts the Getui push SDK once and copies its client id into PushTokenRegistrar's cache.
 * ensureInitialized guards the one-time setup with a volatile flag and a double-checked lock, and
 * it creates the notification channel before the SDK's preInit and initialize calls. After that,
 * cacheClientIdIfAvailable stores whatever client id the SDK reports. Both methods do nothing when
 * GETUI_APPID is blank.
 */
package com.sysatra.app.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.igexin.sdk.PushManager

/**
 * Initializes Getui SDK only when GETUI_APPID is configured (see getui.appid in local.properties).
 */
object PushRegistration {
    /**
     * Volatile so the unlocked check sees a write made inside the synchronized block on another
     * thread.
     */
    @Volatile
    private var initialized = false

    private const val TAG = "PushRegistration"

    private const val GETUI_APPID = "YOUR_GETUI_APPID"

    fun isConfigured(): Boolean = GETUI_APPID.isNotBlank()

    fun ensureInitialized(context: Context) {
        if (!isConfigured()) {
            Log.w(TAG, "GETUI_APPID empty; skip Getui init (set getui.appid in local.properties)")
            return
        }
        if (initialized) return
        synchronized(this) {
            // This second check stops two threads that both passed the first check from
            // initializing twice.
            if (initialized) return
            // The application context is passed on, so the SDK never holds the caller's context.
            val appContext = context.applicationContext
            logNotificationPermission(appContext)
            PushNotificationChannels.ensureHighImportance(appContext)
            val pushManager = PushManager.getInstance()
            pushManager.preInit(appContext)
            pushManager.initialize(appContext)
            // The flag is set only after both SDK calls return, so an exception leaves it false
            // and a later call tries again.
            initialized = true
            Log.d(TAG, "Getui initialized (vendor Assist_ logs: filter Logcat tag Assist_)")
        }
    }

    /** Caches the Getui client id for later sync with the server. */
    fun cacheClientIdIfAvailable(context: Context, registrar: PushTokenRegistrar) {
        if (!isConfigured()) return
        val clientId = runCatching {
            PushManager.getInstance().getClientid(context.applicationContext)
        }.getOrNull()
        if (!clientId.isNullOrBlank()) {
            registrar.storeDeviceToken(clientId)
        }
    }

    private fun logNotificationPermission(context: Context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check; the result is only logged and never blocks init.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.d(TAG, "POST_NOTIFICATIONS not granted; CID sync still proceeds")
        }
    }
}
