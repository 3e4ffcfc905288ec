/*
 * Backs the family home screen by keeping one observable UI state for the current user's family,
 * its members, pending join requests and group settings. refresh() is the central loader: it reads
 * the family from the token store cache, or else from the server, and then fills the state.
 * Mutating actions call the repository first and then either patch the cached family and state
 * from the response or call refresh() again. The leave and dissolve paths clear the cache and
 * reset the state to defaults. Failures set actionFailed instead of propagating, and the shared
 * inbox pending-join count is kept in step wherever the family or its requests change.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.toFamilySummary
import com.sysatra.core.model.toSummary
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.FamilyOriginalConsentStore
import com.sysatra.feature.shared.FamilyPendingJoinLogic
import com.sysatra.feature.shared.InboxPendingCountStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class FamilyHomeViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val consentStore: FamilyOriginalConsentStore,
    private val inboxPendingCountStore: InboxPendingCountStore,
) : ViewModel() {

    /**
     * Internal, so code elsewhere in the module can read or set the state directly; screens
     * observe the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(FamilyHomeUiState())
    val uiState: StateFlow<FamilyHomeUiState> = _uiState.asStateFlow()

    /**
     * Each call launches a new coroutine, so overlapping calls may finish in any order, and the
     * last update to finish wins.
     */
    fun refresh() {
        viewModelScope.launch {
            // Clears the error flag from any earlier action before loading.
            _uiState.update { it.copy(isLoading = true, actionFailed = false) }
            try {
                // The cached family takes priority, and the network is asked only when the cache
                // is empty; a server result is cached for the next call.
                val family = tokenStore.getFamily()
                    ?: repository.fetchMyFamily()?.toSummary()?.also { tokenStore.saveFamily(it) }
                // With no family the pending count is zeroed so the inbox badge doesn't keep a
                // stale number.
                if (family == null) {
                    inboxPendingCountStore.setFamilyPendingJoinCount(0)
                    _uiState.update {
                        it.copy(
                            family = null,
                            isLoading = false
                        )
                    }
                    return@launch
                }
                val familyId = family.id
                // Members are reordered relative to the owner by the shared logic, so the list
                // order is not the raw server order.
                val members = FamilyPendingJoinLogic.alignedMembers(
                    repository.listGroupMembers(familyId),
                    family.ownerId,
                )
                // A failure to load join requests is treated as "no pending requests".
                val loadedRequests = runCatching { repository.listJoinRequests(familyId) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
                // For example, three requests with statuses pending, approved and pending give a
                // list of two, and the shared count becomes 2.
                val pendingRequests = loadedRequests.orEmpty()
                    .filter { it.status == "pending" }
                // Only requests with status "pending" are counted; a failed load leaves the shared
                // count as it was.
                if (loadedRequests != null) inboxPendingCountStore.setFamilyPendingJoinCount(pendingRequests.size)
                _uiState.update { state ->
                    state.copy(
                        family = family,
                        currentUserId = tokenStore.getUserId(),
                        members = members,
                        pendingRequests = pendingRequests,
                        isLoading = false,
                        requireApproval = family.requireApproval,
                        autoOriginalConsentEnabled = consentStore.refreshFromServer(),
                    )
                }
            } catch (e: Throwable) {
                // Cancellation must propagate, and only real errors set actionFailed.
                if (e is CancellationException) throw e
                _uiState.update { it.copy(isLoading = false, actionFailed = true) }
            }
        }
    }

    /**
     * Creates a family named [name] (sent trimmed) for a user who has none, caches it and reloads.
     * A failure only raises the error flag.
     */
    fun createFamily(name: String) {
        val trimmed = name.trim()
        // A blank or whitespace-only name returns without any network call and without raising the
        // error flag.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                tokenStore.saveFamily(repository.createFamily(trimmed).toSummary(trimmed))
                // Reloads so that members and requests are fetched for the new family.
                refresh()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    /**
     * The approval runs through actOnRequest, which reloads afterwards so the approved request
     * leaves the pending list.
     */
    fun approveRequest(requestId: String) = actOnRequest { familyId ->
        repository.approveJoinRequest(familyId, requestId)
    }

    fun rejectRequest(requestId: String) = actOnRequest { familyId ->
        repository.rejectJoinRequest(familyId, requestId)
    }

    fun leaveFamily(onDone: () -> Unit) {
        val state = _uiState.value
        // When no family is loaded the call is ignored, and onDone is never run.
        val familyId = state.family?.id ?: return
        // The local rule is checked before any network call, and a refused leave only raises the
        // error flag.
        if (!FamilyPendingJoinLogic.canLeave(
                state.currentUserId,
                state.family,
                state.members,
            )
        ) {
            _uiState.update { it.copy(actionFailed = true) }
            return
        }
        viewModelScope.launch {
            try {
                repository.leaveGroup(familyId)
                tokenStore.clearFamily()
                inboxPendingCountStore.setFamilyPendingJoinCount(0)
                // The state is replaced with defaults rather than copied, which drops members,
                // requests and settings together.
                _uiState.update { FamilyHomeUiState() }
                // onDone runs only after the server call succeeds and local state is cleared.
                onDone()
            } catch (_: Throwable) {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    fun resetInviteCode() {
        val familyId = _uiState.value.family?.id ?: return
        viewModelScope.launch {
            try {
                // Unlike transferOwnership, this patches the family from the response instead of
                // reloading, so members and requests stay as they were.
                val dto = repository.resetGroupInviteCode(familyId)
                val summary = dto.toFamilySummary()
                tokenStore.saveFamily(summary)
                _uiState.update { it.copy(family = summary) }
            } catch (_: Throwable) {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    fun renameFamily(name: String) {
        val familyId = _uiState.value.family?.id ?: return
        viewModelScope.launch {
            try {
                // The name is trimmed but not checked for emptiness here, unlike createFamily.
                val dto = repository.updateGroupName(familyId, name.trim())
                val summary = dto.toFamilySummary()
                tokenStore.saveFamily(summary)
                _uiState.update { it.copy(family = summary) }
            } catch (_: Throwable) {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    fun setRequireApproval(enabled: Boolean) {
        val familyId = _uiState.value.family?.id ?: return
        viewModelScope.launch {
            try {
                val dto = repository.updateGroupRequireApproval(familyId, enabled)
                val summary = dto.toFamilySummary()
                tokenStore.saveFamily(summary)
                // requireApproval is set from the argument, not from the returned summary.
                _uiState.update { it.copy(family = summary, requireApproval = enabled) }
            } catch (_: Throwable) {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    fun setAutoOriginalConsentEnabled(enabled: Boolean) {
        // The busy flag stops a second toggle while one is still in flight.
        if (_uiState.value.isOriginalConsentBusy) return
        // Captured before the optimistic write so a failure can restore it; for example, if the
        // value was false and enabling fails, it returns to false.
        val previous = _uiState.value.autoOriginalConsentEnabled
        // Applied optimistically and rolled back to the previous value on failure.
        _uiState.update { it.copy(autoOriginalConsentEnabled = enabled, isOriginalConsentBusy = true) }
        viewModelScope.launch {
            try {
                consentStore.setEnabled(enabled)
                _uiState.update { it.copy(isOriginalConsentBusy = false) }
            } catch (_: Throwable) {
                _uiState.update {
                    it.copy(
                        actionFailed = true,
                        autoOriginalConsentEnabled = previous,
                        isOriginalConsentBusy = false,
                    )
                }
            }
        }
    }

    fun removeMember(userId: String) = actOnMember { familyId ->
        repository.removeGroupMember(familyId, userId)
    }

    fun updateMemberRole(userId: String, role: String) = actOnMember { familyId ->
        repository.updateMemberRole(familyId, userId, role)
    }

    fun transferOwnership(newOwnerId: String) {
        val familyId = _uiState.value.family?.id ?: return
        viewModelScope.launch {
            try {
                val dto = repository.transferOwnership(familyId, newOwnerId)
                val summary = dto.toFamilySummary()
                tokenStore.saveFamily(summary)
                // A full reload follows because ownership changes the owner id used to order
                // members.
                refresh()
            } catch (_: Throwable) {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    /**
     * No canLeave-style check is made here before asking the server to dissolve the group.
     */
    fun dissolveFamily(onDone: () -> Unit) {
        val familyId = _uiState.value.family?.id ?: return
        viewModelScope.launch {
            try {
                repository.dissolveGroup(familyId)
                tokenStore.clearFamily()
                inboxPendingCountStore.setFamilyPendingJoinCount(0)
                _uiState.update { FamilyHomeUiState() }
                onDone()
            } catch (_: Throwable) {
                _uiState.update { it.copy(actionFailed = true) }
            }
        }
    }

    /**
     * The family id is captured at call time, not when the block runs. The extension of the same
     * name runs the block, reloads, and raises the error flag if either step fails.
     */
    private fun actOnRequest(block: suspend (String) -> Unit) {
        // A missing family makes the action a silent no-op with no error flag.
        val familyId = _uiState.value.family?.id ?: return
        actOnRequest(familyId, block)
    }

    /**
     * This works like actOnRequest, with the family id captured before the launch, but it
     * dispatches to the same-named two-argument member helper.
     */
    private fun actOnMember(block: suspend (String) -> Unit) {
        val familyId = _uiState.value.family?.id ?: return
        actOnMember(familyId, block)
    }
}
