package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared top-level so this file name gets one DataStore per process.
 */
private val Context.originalUploadQueueDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_upload_queue",
)
