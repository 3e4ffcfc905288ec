package com.sysatra.feature.common

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Keep this as the only DataStore for this file name in the process.
 */
internal val Context.shareUploadFailureDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_share_upload_failure_ledger")
