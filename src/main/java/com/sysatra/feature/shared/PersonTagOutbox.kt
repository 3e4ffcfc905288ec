package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Has its own file name, apart from the upload queue's store.
 */
private val Context.personTagOutboxDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_person_tag_outbox",
)
