/*
 * Holds the state of a screen listing the user's custom groups, and drives loading, group creation
 * and short-lived join notices through one StateFlow. Each action launches in viewModelScope and
 * changes state only through update on _uiState. refresh fetches every group and keeps the custom
 * ones. createGroup puts the new group at the front of the list, and on failure turns quota errors
 * into a QuotaExceeded notice with an upgrade flag. surfaceJoinNotice shows a toast for three
 * seconds.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.albums.AlbumsToast
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.QuotaErrorHandler
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class GroupsHubViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val entitlementCache: BillingEntitlementCache,
) : ViewModel() {

    private val _uiState = MutableStateFlow(GroupsHubUiState())
    val uiState: StateFlow<GroupsHubUiState> = _uiState.asStateFlow()

    /**
     * Holds the timer that clears the current join notice, so a newer notice can cancel it before
     * the timer wipes the newer message.
     */
    private var joinNoticeJob: Job? = null

    fun refresh() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = it.groups.isEmpty(),
                    notice = null,
                )
            }
            runCatching {
                val all = repository.listMyGroups()
                val customOnly = all
                    .filter { it.isCustom }
                _uiState.update { it.copy(groups = customOnly, isLoading = false) }
            }
                .onFailure {
                    _uiState.update {
                        it.copy(isLoading = false, notice = GroupsHubNotice.LoadFailed)
                    }
                }
        }
    }

    fun createGroup(name: String, onCreated: () -> Unit) {
        val trimmed = name.trim()
        // A name such as "   " trims to empty and returns before any coroutine starts or state
        // changes.
        if (trimmed.isBlank()) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    notice = null,
                    showMembershipUpgrade = false,
                )
            }
            runCatching {
                val album = repository.createCustomGroup(trimmed)
                _uiState.update {
                    it.copy(
                        groups = listOf(album) + it.groups.filter { g -> g.id != album.id },
                        isLoading = false,
                    )
                }
                // Runs only on the success path, after the list already contains the new group.
                onCreated()
            }
                .onFailure { throwable ->
                    val quotaResult = QuotaErrorHandler.handleCustomGroupQuota(
                        throwable,
                        QuotaErrorHandler.MemberQuotaHints(
                            tierDisplayName = entitlementCache.tierDisplayName,
                            maxCustomGroupsOwned = entitlementCache.maxCustomGroupsOwned.takeIf { it > 0 },
                        ),
                    )
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            notice = quotaResult?.let {
                                GroupsHubNotice.QuotaExceeded(
                                    tierDisplayName = entitlementCache.tierDisplayName,
                                    max = entitlementCache.maxCustomGroupsOwned.takeIf { n -> n > 0 },
                                )
                            } ?: GroupsHubNotice.CreateFailed,
                            showMembershipUpgrade = quotaResult?.showMembershipPaywall == true,
                        )
                    }
                }
        }
    }

    fun surfaceJoinNotice(toast: AlbumsToast?) {
        if (toast == null) return
        // Stops the pending clear from an earlier notice, so a notice shown at second 2 still
        // lasts its full 3 seconds.
        joinNoticeJob?.cancel()
        // Clears the general notice so only one message is on screen at a time.
        _uiState.update { state -> state.copy(joinNotice = toast, notice = null) }
        joinNoticeJob = viewModelScope.launch {
            delay(3_000)
            _uiState.update { it.copy(joinNotice = null) }
        }
    }

    fun dismissMembershipUpgrade() {
        _uiState.update { it.copy(showMembershipUpgrade = false) }
    }
}
