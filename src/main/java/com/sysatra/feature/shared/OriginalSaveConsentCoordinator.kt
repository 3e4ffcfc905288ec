/*
 * Asks once for the user's original auto-save decision by raising the showSheet flag and
 * suspending until the UI calls save or cancel. The mutex queues concurrent confirm calls, so at
 * most one prompt is pending, and the pending deferred links confirm to those callbacks. confirm
 * returns true when a decision is already stored or was saved, and the same user is still signed
 * in.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class OriginalSaveConsentCoordinator @Inject constructor(
    private val preferences: ProfilePreferencesStore,
    private val auth: AuthTokenStore,
) {
    private val mutex = Mutex()
    private val _showSheet = MutableStateFlow(false)
    val showSheet: StateFlow<Boolean> = _showSheet.asStateFlow()

    private var pending: CompletableDeferred<Boolean?>? = null

    suspend fun confirm(): Boolean {
        return mutex.withLock {
            val userId = auth.getUserId()?.takeIf { it.isNotBlank() } ?: return@withLock false
            // Results only count if the signed-in user is still the same one.
            if (preferences.hasOriginalAutoSaveDecision()) {
                return@withLock auth.getUserId() == userId
            }
            val deferred = CompletableDeferred<Boolean?>()
            pending = deferred
            _showSheet.value = true
            try {
                // A null result comes from cancel and returns false without storing anything.
                val decision = deferred.await() ?: return@withLock false
                if (auth.getUserId() != userId) return@withLock false
                preferences.setOriginalAutoSaveEnabled(decision, userId)
                auth.getUserId() == userId
            } finally {
                // The identity check clears pending only if it still holds this call's deferred.
                if (pending === deferred) pending = null
                _showSheet.value = false
            }
        }
    }

    fun save(autoSave: Boolean) {
        // Does nothing when no prompt is pending, and completing an already completed deferred has
        // no effect, so only the first reply counts.
        pending?.complete(autoSave)
    }

    fun cancel() {
        pending?.complete(null)
    }
}
