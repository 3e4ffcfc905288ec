/*
 * Stores one namespace string per user id in its own preferences DataStore. marker reads the
 * current snapshot, and writeMarker overwrites that user's entry.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

private val Context.contentIdentityDataStore by preferencesDataStore(name = "sysatra_content_identity")

/**
 * 按 userId 记录内容身份命名空间标记。
 */
@Singleton
class ContentIdentityNamespaceStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Null when no marker has been written for this user.
    suspend fun marker(userId: String): String? =
        context.contentIdentityDataStore.data.first()[markerKey(userId)]

    suspend fun writeMarker(userId: String, namespace: String) {
        context.contentIdentityDataStore.edit { prefs ->
            prefs[markerKey(userId)] = namespace
        }
    }

    // The user id is appended to the key unescaped, so each distinct id string gets its own key.
    private fun markerKey(userId: String) =
        stringPreferencesKey("namespace_$userId")
}
