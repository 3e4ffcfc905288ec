package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store per process. Renaming the file means entries saved earlier are no
 * longer read.
 */
private val Context.originalRequestDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_requests"
)
