package com.sysatra.feature.shared

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore instance for this file name per process.
 */
internal val Context.sharedAlbumUnseenDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "sysatra_shared_album_unseen")
