/*
 * Declares the DataStore Preferences key that stores the family-original consent flag as a
 * Boolean.
 */
package com.sysatra.feature.shared

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/** Storage key for the consent preference. */
internal object FamilyOriginalConsentKeys {
    val enabled: Preferences.Key<Boolean> =
        booleanPreferencesKey("familyOriginalConsentEnabled.v1")
}
