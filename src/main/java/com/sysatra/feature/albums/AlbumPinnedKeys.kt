/*
 * Preference key under which AlbumPinnedStore keeps pinned album IDs as a JSON string list.
 */
package com.sysatra.feature.albums

import androidx.datastore.preferences.core.stringPreferencesKey

internal object AlbumPinnedKeys {
    val pinnedIds = stringPreferencesKey("album.pinnedIds")
}
