/*
 * Keeps two one-time flags, first video disclosure seen and cellular notice prompted, as booleans
 * in a private preferences file. Each reads false until its mark method runs, and the flags
 * persist across launches.
 */
package com.sysatra.feature.common

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Remembers one-time shared-album video disclosure/cellular notices using app-private
 * SharedPreferences.
 */
@Singleton
class ShareVideoGateStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val hasSeenFirstDisclosure: Boolean
        get() = prefs.getBoolean(KEY_FIRST_DISCLOSURE, false)

    fun markFirstDisclosureSeen() {
        // apply() saves to disk in the background, but the getter sees true at once.
        prefs.edit().putBoolean(KEY_FIRST_DISCLOSURE, true).apply()
    }

    val hasPromptedCellularNotice: Boolean
        get() = prefs.getBoolean(KEY_CELLULAR_NOTICE, false)

    fun markCellularNoticePrompted() {
        prefs.edit().putBoolean(KEY_CELLULAR_NOTICE, true).apply()
    }

    @VisibleForTesting
    fun resetForTesting() {
        // Clears both flags, so each reads false again.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "sysatra_share_video_gates"
        /**
         * The keys carry a version suffix; changing a key makes every install read that flag as
         * false again.
         */
        const val KEY_FIRST_DISCLOSURE = "sysatra.shareVideoFirstDisclosure.v1"
        const val KEY_CELLULAR_NOTICE = "sysatra.shareVideoCellularNotice.v1"
    }
}
