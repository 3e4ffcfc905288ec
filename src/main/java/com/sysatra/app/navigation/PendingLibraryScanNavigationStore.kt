/*
 * Records a one-shot request to open library scan settings, raised directly or by a boolean intent
 * extra; consume returns the flag and resets it to false.
 */
package com.sysatra.app.navigation

import android.content.Intent

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PendingLibraryScanNavigationStore @Inject constructor() {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    fun offer() {
        _pending.value = true
    }

    fun offerFromIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_library_scan_settings", false) == true) {
            // Removing the extra keeps the same intent, if handled again, from raising the request
            // a second time.
            intent.removeExtra("open_library_scan_settings")
            offer()
        }
    }

    fun consume(): Boolean {
        val value = _pending.value
        _pending.value = false
        return value
    }
}
