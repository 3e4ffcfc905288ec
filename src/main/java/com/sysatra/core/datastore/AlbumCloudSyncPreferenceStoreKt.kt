/*
 * Declares the preferences DataStore for album cloud sync as a Context extension, created lazily
 * on first use under the shared file name and reused after that.
 */
@file:JvmName("AlbumCloudSyncPreferenceStoreKt")

package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.albumCloudSyncDataStore: DataStore<Preferences> by preferencesDataStore(
    name = AlbumCloudSyncPreferenceStorage.fileName,
)
