/*
 * Reads the "user_id" string from each Preferences value and forwards it downstream.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits an empty string, so downstream never receives null.
        downstream.emit(value[stringPreferencesKey("user_id")].orEmpty())
    }
}
