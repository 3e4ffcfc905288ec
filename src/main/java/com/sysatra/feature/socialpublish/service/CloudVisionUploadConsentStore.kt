/*
 * Keeps a single upload-consent flag in private SharedPreferences. It reads false until grant is
 * called, and nothing in this class sets it back.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CloudVisionUploadConsentStore @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isGranted(): Boolean = prefs.getBoolean(KEY_GRANTED, false)

    fun grant() {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putBoolean(KEY_GRANTED, true).apply()
    }

    private companion object {
        const val PREFS_NAME = "sysatra.social.cloud_vision_consent"
        const val KEY_GRANTED = "granted.v1"
    }
}
