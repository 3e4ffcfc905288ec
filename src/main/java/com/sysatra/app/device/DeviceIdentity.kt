/*
 * Keeps one random UUID per app install in private SharedPreferences, creating and saving it the
 * first time it is asked for.
 */
package com.sysatra.app.device

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/** 本地生成并持久化设备 ID。 */
@Singleton
class DeviceIdentity @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getDeviceId(): String {
        // A stored blank value counts as missing, so it is replaced by a fresh UUID.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        // apply() saves in the background, so the new id is returned without waiting for the disk
        // write.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    private companion object {
        const val PREFS_NAME = "sysatra_device"
        const val KEY_DEVICE_ID = "device_id"
    }
}
