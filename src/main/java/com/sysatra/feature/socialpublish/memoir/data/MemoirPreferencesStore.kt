package com.sysatra.feature.socialpublish.memoir.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so the process holds a single DataStore for this file name.
 */
val Context.memoirPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_memoir_preferences"
)
