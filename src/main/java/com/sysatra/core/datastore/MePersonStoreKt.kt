/*
 * Defines the Context-level Preferences DataStore that MePersonStore reads and edits, with one
 * instance per process for this file name.
 */
package com.sysatra.core.datastore

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.mePersonDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_me_person")
