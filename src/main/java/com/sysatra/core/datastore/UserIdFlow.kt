/*
 * Maps upstream Preferences to the stored user id string through UserIdFlowCollector.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect starts a fresh upstream subscription.
        upstream.collect(UserIdFlowCollector(collector))
    }
}
