/*
 * Keeps first-run onboarding state in a preferences DataStore: two completion flags that are only
 * ever set to true, and a stored version number for the feature guide. Reads take the current
 * snapshot with first(), or watch privacy changes through a flow, and writes go through edit; any
 * missing key reads as false or 0.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class OnboardingStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val privacyCompletedKey = booleanPreferencesKey("privacy_completed")
    private val sharedGateCompletedKey = booleanPreferencesKey("shared_gate_completed")

    /**
     * Holds the last guide version handled; an absent key counts as 0, so with
     * FEATURE_GUIDE_VERSION at 1 a fresh install needs the guide.
     */
    private val featureGuideVersionKey = intPreferencesKey("first_use_guide_introduction_version")

    val privacyCompletedFlow: Flow<Boolean> = context.onboardingDataStore.data.map { it[privacyCompletedKey] ?: false }

    suspend fun isPrivacyCompleted(): Boolean = context.onboardingDataStore.data.first()[privacyCompletedKey] ?: false

    suspend fun markPrivacyCompleted() {
        context.onboardingDataStore.edit { it[privacyCompletedKey] = true }
    }

    suspend fun isSharedGateCompleted(): Boolean = context.onboardingDataStore.data.first()[sharedGateCompletedKey] ?: false

    suspend fun markSharedGateCompleted() {
        context.onboardingDataStore.edit { it[sharedGateCompletedKey] = true }
    }

    suspend fun needsFeatureGuide(): Boolean {
        val stored = context.onboardingDataStore.data.first()[featureGuideVersionKey] ?: 0
        return stored < FEATURE_GUIDE_VERSION
    }

    suspend fun markFeatureGuideHandled() {
        context.onboardingDataStore.edit { preferences ->
            val stored = preferences[featureGuideVersionKey] ?: 0
            // Checking inside edit keeps a stored version above the constant from being lowered.
            if (stored < FEATURE_GUIDE_VERSION) {
                preferences[featureGuideVersionKey] = FEATURE_GUIDE_VERSION
            }
        }
    }

    private companion object {
        /**
         * Raising this makes needsFeatureGuide true again for users who handled an older version.
         */
        const val FEATURE_GUIDE_VERSION = 1
    }
}
