/*
 * Persists the active social persona ID in a Preferences DataStore, exposes it as a flow and a
 * one-shot read, and never stores a blank value.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate sits at top level so each process has a single DataStore for this file name.
 */
private val Context.activePersonaDataStore by preferencesDataStore(name = "sysatra_social_publish_active_persona")

/**
 * 当前生效的社交分身 ID 的持久化存储。
 *
 * 空白 ID 视为未设置。
 */
@Singleton
class ActivePersonaStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    // Blank values that are already stored still come out as null.
    val activeIdFlow: Flow<String?> = context.activePersonaDataStore.data.map { preferences ->
        preferences[Key.activePersonaId]?.takeIf { it.isNotBlank() }
    }

    // Suspends until the DataStore emits, then returns that single snapshot.
    suspend fun activeId(): String? = activeIdFlow.first()

    suspend fun setActiveId(personaId: String?) {
        context.activePersonaDataStore.edit { preferences ->
            if (personaId.isNullOrBlank()) {
                preferences.remove(Key.activePersonaId)
            } else {
                preferences[Key.activePersonaId] = personaId
            }
        }
    }

    suspend fun clearActiveId() = setActiveId(null)

    private object Key {
        val activePersonaId = stringPreferencesKey("sysatra.socialPublish.activePersonaId")
    }
}
