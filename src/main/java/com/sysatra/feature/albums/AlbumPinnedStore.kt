package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Only one DataStore may exist per file; this delegate keeps a single instance.
 */
private val Context.albumPinnedDataStore: DataStore<Preferences> by preferencesDataStore(
    name = AlbumPinnedStorage.fileName,
)
