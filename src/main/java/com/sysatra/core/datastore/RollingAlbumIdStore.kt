package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Use only this delegate; two active DataStores on one file throw.
 */
internal val Context.rollingAlbumIdDataStore: DataStore<Preferences> by preferencesDataStore(
    name = RollingAlbumIdStorage.fileName,
)
