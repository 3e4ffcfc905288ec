/*
 * Provides a device id kept in private SharedPreferences. A call that finds no stored non-blank
 * value generates a random UUID, saves it and returns it, and later calls return the saved value.
 */
package com.sysatra.core.datastore

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceIdentityStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getDeviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        val generated = UUID.randomUUID().toString()
        // apply() writes asynchronously, so the id is returned before it reaches disk.
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    private companion object {
        const val PREFS_NAME = "sysatra_device"
        const val KEY_DEVICE_ID = "device_id"
    }
}
