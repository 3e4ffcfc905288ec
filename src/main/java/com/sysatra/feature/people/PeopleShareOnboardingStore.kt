/*
 * Reads and writes one boolean flag in a preferences DataStore on the application context.
 * hasSeenOnboarding reads the current snapshot once, and markOnboardingSeen sets the flag to true;
 * nothing here clears it.
 */
package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Persists whether the share onboarding has already been shown.
 */
@Singleton
class PeopleShareOnboardingStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    suspend fun hasSeenOnboarding(): Boolean {
        val preferences = context.peopleShareOnboardingDataStore.data.first()
        // A missing key yields null, so the flag reports false until markOnboardingSeen runs.
        return preferences[hasSeenPreferenceKey] == true
    }

    suspend fun markOnboardingSeen() {
        context.peopleShareOnboardingDataStore.edit { preferences ->
            preferences[hasSeenPreferenceKey] = true
        }
    }

    companion object {
        private val hasSeenPreferenceKey = booleanPreferencesKey("has_seen_share_onboarding")
    }
}
