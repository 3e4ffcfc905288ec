package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore for this file name; renaming it stops reading previously stored
 * entries.
 */
internal val Context.albumPendingCreateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_album_pending_create",
)
