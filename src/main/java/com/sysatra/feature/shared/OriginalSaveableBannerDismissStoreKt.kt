/*
 * Declares the Preferences DataStore behind the banner dismiss store; the preferencesDataStore
 * delegate keeps one instance per file name in the process.
 */
@file:JvmName("OriginalSaveableBannerDismissStoreKt")

package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.originalSaveableBannerDismissDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_original_saveable_banner_dismiss",
)
