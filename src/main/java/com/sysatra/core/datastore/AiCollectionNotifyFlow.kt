/*
 * Turns upstream Preferences into Boolean values by wrapping each collector in
 * AiCollectionNotifyFlowCollector.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AiCollectionNotifyFlow(
    private val upstream: Flow<Preferences>,
    private val store: ProfilePreferencesStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect subscribes to upstream anew, and equal consecutive values are not
        // deduplicated.
        upstream.collect(AiCollectionNotifyFlowCollector(collector, store))
    }
}
