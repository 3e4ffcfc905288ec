/*
 * Emits the aiCollectionNotifyKey flag of each incoming Preferences value downstream.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AiCollectionNotifyFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: ProfilePreferencesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key and a stored false both emit false.
        downstream.emit(value[store.aiCollectionNotifyKey] == true)
    }
}
