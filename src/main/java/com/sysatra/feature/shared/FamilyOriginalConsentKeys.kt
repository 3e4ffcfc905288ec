package com.sysatra.feature.shared

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys

/** Storage key for the consent preference. */
private object FamilyOriginalConsentKeys {
    /**
     * Changing this key string leaves values stored under the old key unread.
     */
    val enabled: Preferences.Key<Boolean> =
        PreferencesKeys.booleanKey("familyOriginalConsentEnabled.v1")
}
