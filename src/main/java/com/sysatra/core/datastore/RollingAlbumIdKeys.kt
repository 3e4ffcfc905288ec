/*
 * Preference keys for the rolling album DataStore, which RollingAlbumIdStore reads and writes.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal object RollingAlbumIdKeys {
    val rollingAlbumId: Preferences.Key<String> = stringPreferencesKey("rollingAlbumId.v1")
    /**
     * Holds the userId last recorded by recordSessionUser.
     */
    val lastSessionUserId: Preferences.Key<String> = stringPreferencesKey("rollingAlbumLastSessionUserId.v1")
}
