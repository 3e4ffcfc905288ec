/*
 * Declares the Preferences DataStore on Context that PersonCoverStore reads and writes, stored in
 * a file named sysatra_person_cover.
 */
@file:JvmName("PersonCoverStoreKt")

package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.personCoverDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_person_cover"
)
