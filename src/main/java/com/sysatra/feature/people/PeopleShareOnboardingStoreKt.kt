/*
 * Provides the share onboarding preferences DataStore as a Context extension, backed by one named
 * preferences file.
 */
package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.peopleShareOnboardingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_people_share_onboarding",
)
