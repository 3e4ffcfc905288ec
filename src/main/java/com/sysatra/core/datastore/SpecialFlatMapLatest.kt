package com.sysatra.core.datastore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

// Migrates the user's legacy original settings first, then follows whether
// auto-saving originals is both decided and consented to for that user.
class SpecialFlatMapLatest(
    private val store: ProfilePreferencesStore
) : suspend (
        FlowCollector<Boolean>,
        String
) -> Unit {
    /**
     * Legacy migration runs inside the cold flow, so it repeats on every collection and always
     * finishes before the first value is emitted.
     */
    override suspend operator fun invoke(
        collector: FlowCollector<Boolean>,
        userId: String
    ) {
        val from = flow {
            store.claimOriginalLegacy(userId)
            // A blank user id, or either key being unset, yields false.
            val from = store.context
                .profileDataStore
                .data
                .map { preferences ->
                    userId.isNotBlank() &&
                            preferences[store.originalDecisionKey(userId)] == true &&
                            preferences[store.originalConsentKey(userId)] == true
                }
            emitAll(from)
        }
        collector.emitAll(from)
    }
}
