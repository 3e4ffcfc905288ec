/*
 * Keeps the Getui client id in private SharedPreferences and registers it with the server under
 * this device's id. storeDeviceToken must run before syncWithServer, which returns silently when
 * nothing is cached. Server failures for both register and delete are logged, not thrown, so
 * callers never see them.
 */
package com.sysatra.app.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.sysatra.app.device.DeviceIdentity
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PushTokenRegistrar @Inject constructor(
    @ApplicationContext private val context: Context,
    private val deviceIdentity: DeviceIdentity,
    private val repository: SysaTraRepository,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun storeDeviceToken(token: String) {
        // Blank tokens are ignored, so a stored token is never overwritten by an empty one; apply
        // writes asynchronously.
        if (token.isNotBlank()) {
            prefs.edit().putString(KEY_TOKEN, token).apply()
        }
    }

    fun cachedDeviceToken(): String? =
        prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    suspend fun syncWithServer() {
        val token = cachedDeviceToken() ?: return
        runCatching {
            repository.registerPushToken(deviceId = deviceIdentity.getDeviceId(), token = token)
        }.onFailure { err ->
            Log.e(TAG, "Push token register failed: ${err.message}")
        }
    }

    /**
     * Neither reads nor clears the cached token; accessToken is passed through unchanged and is
     * null by default.
     */
    suspend fun unregisterFromServer(accessToken: String? = null) {
        runCatching {
            repository.deletePushToken(deviceId = deviceIdentity.getDeviceId(), accessToken = accessToken)
        }.onFailure { err ->
            Log.e(TAG, "Push token delete failed: ${err.message}")
        }
    }

    private companion object {
        const val PREFS_NAME = "sysatra_push"
        /**
         * The stored value is the client id that PushRegistration reads from Getui.
         */
        const val KEY_TOKEN = "getui_cid"
        const val TAG = "PushTokenRegistrar"
    }
}
