package com.sysatra.feature.print

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Keep this delegate top-level so only one DataStore instance opens this file name.
 */
private val Context.printMockOrderDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_print_mock_orders")
