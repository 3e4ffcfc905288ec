/*
 * An activity binds its launcher and unbinds it when done. requestIfNeeded checks the policy
 * against the live grant state and a stored prompted flag, sets the flag, and posts the launcher.
 */
package com.sysatra.app.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Requests POST_NOTIFICATIONS at most once; the bound launcher performs the actual request.
 */
object NotificationPermissionPrompt {
    private const val PREFS = "sysatra_push"
    private const val KEY_PROMPTED = "notification_permission_prompted"

    /**
     * Volatile, so a launcher bound on one thread is seen by reads on another.
     */
    @Volatile
    private var launch: (() -> Unit)? = null

    fun bind(launch: () -> Unit) {
        this.launch = launch
    }

    /**
     * Reference equality means only the caller holding this exact lambda can clear it, so a stale
     * unbind leaves a newer binding in place.
     */
    fun unbind(launch: () -> Unit) {
        if (this.launch === launch) this.launch = null
    }

    fun requestIfNeeded(context: Context) {
        val app = context.applicationContext
        if (!NotificationPermissionPolicy.shouldRequest(
                Build.VERSION.SDK_INT,
                isGranted(app),
                isPrompted(app),
            )
        ) return
        // With no launcher bound, the flag stays unset, so a later call can still prompt.
        if (launch == null) return
        markPrompted(app)
        // The launcher always runs on the main thread, and only the one still bound then: an
        // activity destroyed meanwhile has unregistered its own.
        Handler(Looper.getMainLooper()).post { launch?.invoke() }
    }

    private fun isGranted(context: Context): Boolean {
        // Below Android 13 there is no runtime grant for notifications, so the permission counts
        // as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isPrompted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PROMPTED, false)

    private fun markPrompted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PROMPTED, true)
            .apply()
    }
}
