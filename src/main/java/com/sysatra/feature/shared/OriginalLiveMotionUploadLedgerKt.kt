/*
 * Backs the ledger's storage; the preferencesDataStore delegate gives one DataStore for this file
 * name.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.originalLiveMotionLedgerDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_live_motion_ledger",
)
