/*
 * Stores one per-user boolean for using weather in draft copy in a Preferences DataStore tied to
 * the application context. Reads and writes go through that DataStore, and a key that was never
 * written reads as true.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Store for the per-user toggle that controls using the weather snapshot in draft copy.
 * Default is on.
 */
private val Context.draftWeatherDataStore by preferencesDataStore(
    name = "sysatra_social_publish_draft_weather",
)

@Singleton
class DraftWeatherPreferences
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) {
        private object Key {
            val useWeatherInCopy = booleanPreferencesKey("publish.draft.useWeatherInCopy")
        }

        // Emits again after each edit to the store, so collectors see values written by
        // setUseWeatherInCopy.
        val useWeatherInCopyFlow: Flow<Boolean> =
            context.draftWeatherDataStore.data.map { it[Key.useWeatherInCopy] ?: true }

        // One-shot read of the current value, suspending until the store has loaded.
        suspend fun useWeatherInCopy(): Boolean =
            context.draftWeatherDataStore.data.first()[Key.useWeatherInCopy] ?: true

        suspend fun setUseWeatherInCopy(value: Boolean) {
            // Writes through edit, which suspends until the new value is stored.
            context.draftWeatherDataStore.edit { it[Key.useWeatherInCopy] = value }
        }
    }
