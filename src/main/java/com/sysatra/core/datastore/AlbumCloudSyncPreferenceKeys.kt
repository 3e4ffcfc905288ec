/*
 * Names the stored boolean preference that records whether album cloud sync is turned on.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal object AlbumCloudSyncPreferenceKeys {
    val enabled: Preferences.Key<Boolean> = booleanPreferencesKey("albumCloudSyncEnabled.v1")
}
