/*
 * Turns each upstream Preferences emission into the always-hide-screenshots Boolean by collecting
 * through AlwaysHideScreenshotsCollector, which emits true when the key is unset.
 */
package com.sysatra.core.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AlwaysHideScreenshotsFlow(
    private val upstream: Flow<*>,
    private val store: ProfilePreferencesStore
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AlwaysHideScreenshotsCollector(collector, store))
    }
}
