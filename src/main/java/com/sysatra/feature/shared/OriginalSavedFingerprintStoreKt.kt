/*
 * Declares an internal Preferences DataStore on Context for saved fingerprints; the delegate keeps
 * one instance per file name in the process.
 */
@file:JvmName("OriginalSavedFingerprintStoreKt")

package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.originalSavedFingerprintDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_saved_fingerprints",
)
