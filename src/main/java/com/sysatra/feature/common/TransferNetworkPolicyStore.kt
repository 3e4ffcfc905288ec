/*
 * Keeps the in-memory cellular upload flag in step with its stored value. ensureLoaded copies the
 * stored value into TransferNetworkPolicy, and setCellularUploadOverride updates memory first,
 * then disk. Until ensureLoaded runs, readers see the flag's false default.
 */
package com.sysatra.feature.common

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class TransferNetworkPolicyStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    suspend fun ensureLoaded() {
        // A missing key reads as false, matching the flag's default.
        val enabled = context.transferNetworkPolicyDataStore.data.first()[StorageKeys.cellularUploadOverride] ?: false
        TransferNetworkPolicy.cellularUploadOverride = enabled
    }

    suspend fun setCellularUploadOverride(enabled: Boolean) {
        TransferNetworkPolicy.cellularUploadOverride = enabled
        context.transferNetworkPolicyDataStore.edit { prefs ->
            prefs[StorageKeys.cellularUploadOverride] = enabled
        }
    }

    private object StorageKeys {
        val cellularUploadOverride = booleanPreferencesKey("cellular_upload_override")
    }
}
