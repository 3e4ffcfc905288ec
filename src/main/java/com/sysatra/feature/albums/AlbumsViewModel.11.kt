package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipEntryFocus
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.QuotaErrorHandler
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
internal class AlbumsViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val coverStore: AlbumCoverStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val authTokenStore: AuthTokenStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val networkMonitor: NetworkMonitor,
    private val firstAutoEnrollService: AlbumFirstAutoEnrollService,
    private val entitlementCache: BillingEntitlementCache,
    private val membershipNav: MembershipNavController,
    private val albumCloudSyncScope: AlbumCloudSyncScope,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val eventAutoCollectMemberDefaults: EventAlbumAutoCollectMemberDefaults,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())

    /**
     * Creates a "friends" album from the chosen people and co-occurrence rule, stores its local
     * metadata and auto-collect settings, and calls onCreated only on success.
     */
    fun createPersonShareAlbum(
        title: String,
        selectedPersonNames: List<String>,
        minimumCooccurrence: Int,
        onCreated: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            // isLoading is reset in the finally block, so the early returns for a blank title or a
            // null rule also clear it, without setting any error message.
            _uiState.update { it.copy(isLoading = true) }
            try {
                val resolvedTitle = title.trim()
                if (resolvedTitle.isEmpty()) {
                    return@launch
                }
                val rule = PersonShareAlbumCreateForm.makeRule(selectedPersonNames, minimumCooccurrence) ?: return@launch
                // The album shell is created on the server only when online and the cloud sync scope allows it.
                val createdOnServer = networkMonitor.currentIsOnline() &&
                    albumCloudSyncScope.shouldCreateAlbumShellOnServer("friends")
                // Both the server and offline results go through enrichCreatedAlbum before any
                // local state is saved.
                val created = if (createdOnServer) {
                    repository.createAlbum(
                        name = resolvedTitle,
                        type = "friends",
                        visibility = "user",
                    )
                } else {
                    createPersonShareAlbumOffline(resolvedTitle)
                }.let { enrichCreatedAlbum(it) }
                val uid = authTokenStore.getUserId().orEmpty()
                val summary = rule.summaryLines().joinToString(" · ")
                localMetaStore.save(
                    userId = uid,
                    albumId = created.id,
                    ruleSummary = summary,
                    draftSpec = rule,
                    prefilledLocation = false,
                )
                // Names are trimmed, blanks dropped and the rest sorted, e.g. ["Bo ", " ", "Ann"]
                // becomes ["Ann", "Bo"]; the clamp then uses this cleaned count of 2, not the raw
                // list size of 3.
                val persistedPeople = selectedPersonNames.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.sorted()
                val persistedMinimumCooccurrence = PersonShareAlbumCreateForm.clampedMinimumCooccurrence(
                    selectedCount = persistedPeople.size,
                    rawValue = minimumCooccurrence,
                )
                eventAutoCollectSettingsStore.save(
                    settings = eventAutoCollectMemberDefaults.personRuleSettings(
                        selectedPersonNames = persistedPeople,
                        minimumCooccurrence = persistedMinimumCooccurrence,
                    ),
                    albumId = created.id,
                )
                // Runs after the settings save, so the coordinator is told only once this album's
                // person rule is stored.
                eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
                firstAutoEnrollService.runIfNeeded(
                    AlbumFirstAutoEnrollService.Request(
                        userId = uid,
                        album = created,
                        spec = rule,
                        markInitialReviewCompleted = true,
                    ),
                )
                localMetaStore.markInitialReviewCompleted(uid, created.id)
                detailSnapshotStore.save(created)
                coverStore.invalidate()
                entitlementCache.refresh(force = true)
                refresh()
                PendingEventAlbumInvitePrompt.arm(created.id)
                // onCreated is reached only when every step above succeeded, after the list
                // refresh and the invite prompt are armed.
                delay(280)
                onCreated(created)
            } catch (e: ApiException) {
                // Unauthorized and other API failures share the load-failed message; only non-API
                // exceptions get the create-failed message.
                if (e.isUnauthorized) {
                    _uiState.update { it.copy(errorMessage = AlbumsToast.Res(R.string.albums_load_failed)) }
                } else if (e.isSharedAlbumQuotaExceeded) {
                    // Quota errors take their text from the server payload and also open
                    // membership on the Upgrade focus.
                    val msg = QuotaErrorHandler.ownerSharedAlbumQuotaMessage(e.payload)
                    _uiState.update { it.copy(errorMessage = AlbumsToast.External(msg)) }
                    membershipNav.openMembership(MembershipEntryFocus.Upgrade)
                    publishSharedAlbumCreateHints()
                } else {
                    _uiState.update { it.copy(errorMessage = AlbumsToast.Res(R.string.albums_load_failed)) }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        errorMessage = AlbumsToast.Res(R.string.albums_create_failed),
                    )
                }
            } finally {
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }
}
