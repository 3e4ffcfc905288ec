/*
 * Gives Context a Preferences DataStore for this file name, created lazily by the delegate, which
 * keeps one instance per process.
 */
package com.sysatra.core.datastore

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.manualAlbumEnrollDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_manual_album_enroll")
