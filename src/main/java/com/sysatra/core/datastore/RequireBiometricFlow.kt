/*
 * Cold Boolean flow: every collect subscribes to upstream afresh through a new
 * RequireBiometricCollector, so upstream must emit Preferences.
 */
package com.sysatra.core.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RequireBiometricFlow(
    private val upstream: Flow<*>,
    val store: ProfilePreferencesStore
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RequireBiometricCollector(collector, store))
    }
}
