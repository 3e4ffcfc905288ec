package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream values must be Preferences, since emit casts without checking.
 */
class AlwaysHideScreenshotsCollector(
    val collector: FlowCollector<Boolean>,
    val store: ProfilePreferencesStore
) : FlowCollector<Any?> {
    // Screenshots stay hidden unless the preference was explicitly set.
    override suspend fun emit(value: Any?): Unit =
        collector.emit((value as Preferences)[store.alwaysHideScreenshotsKey] ?: true)
}
