package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/** Preferences store for contribution message state. */
private val Context.contributionMessageDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_contribution_messages",
)
