/*
 * Keeps one relative album path in app-private shared preferences so it survives restarts. Each
 * save overwrites the previous value, and reads return null until the first save.
 */
package com.sysatra.feature.socialpublish.delivery

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 持久化记录最近一次待推送相册的 [android.provider.MediaStore.Images.Media.RELATIVE_PATH]。
 */
@Singleton
class SocialPendingAlbumStore
@Inject
constructor(@ApplicationContext context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun savedRelativePath(): String? = prefs.getString(KEY_RELATIVE_PATH, null)

    fun saveRelativePath(relativePath: String) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate read already sees the new path.
        prefs.edit().putString(KEY_RELATIVE_PATH, relativePath).apply()
    }

    private companion object {
        const val PREFS_NAME = "social_publish"
        const val KEY_RELATIVE_PATH = "social.publish.pendingAlbumRelativePath"
    }
}
