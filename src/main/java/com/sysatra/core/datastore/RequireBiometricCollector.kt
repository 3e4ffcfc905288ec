/*
 * Casts each upstream value to Preferences and emits true only when the
 * require-biometric-for-hidden key holds true; a missing key emits false.
 */
package com.sysatra.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RequireBiometricCollector(
    private val reqCollector: FlowCollector<Boolean>,
    private val store: ProfilePreferencesStore
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?): Unit =
        reqCollector.emit((value as Preferences)[store.requireBiometricForHiddenKey] == true)
}
