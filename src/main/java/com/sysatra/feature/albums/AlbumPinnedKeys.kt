package com.sysatra.feature.albums

import androidx.datastore.preferences.core.stringPreferencesKey

private object AlbumPinnedKeys {
    /**
     * Renaming this key loses the previously stored pinned ids.
     */
    val pinnedIds = stringPreferencesKey("album.pinnedIds")
}
