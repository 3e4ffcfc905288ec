package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore for this file name; renaming it leaves existing data unread.
 */
private val Context.albumLocalMetaDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_album_local_meta",
)
