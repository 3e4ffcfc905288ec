package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipEntryFocus
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.QuotaErrorHandler
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumsViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipNav: MembershipNavController,
    private val entitlementCache: BillingEntitlementCache,
    private val networkMonitor: NetworkMonitor,
    private val localAlbumStore: LocalAlbumStore,
    private val coverStore: AlbumCoverStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    private val albumCloudSyncScope: AlbumCloudSyncScope,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())

    fun createEventAlbum(
        title: String,
        windowStart: java.util.Date,
        windowEnd: java.util.Date,
        autoCollectEnabled: Boolean,
        wifiOnly: Boolean,
        skipOnlyMe: Boolean,
        onCreated: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            refreshMeConfigured()
            _uiState.update { it.copy(isCreating = true) }
            try {
                val n = title.trim()
                // A blank or whitespace-only title creates nothing and shows no toast; finally
                // still clears isCreating.
                if (n.isEmpty()) return@launch
                // The server creates the album only when online and the sync scope allows a
                // "friends" shell; otherwise it is created offline.
                val createdRaw = if (networkMonitor.currentIsOnline() && albumCloudSyncScope.shouldCreateAlbumShellOnServer("friends")) {
                    repository.createAlbum(name = n, focusType = "friends", kind = "event")
                } else {
                    createEventAlbumOffline(n)
                }
                // Forces the kind to "event" whichever path produced the album.
                val created = enrichCreatedAlbum(createdRaw).copy(albumKind = "event")
                // The saved window is the pair returned by collectWindow, not the raw arguments.
                val (fixedStart, fixedEnd) = EventAlbumCreateForm.collectWindow(windowStart, windowEnd)
                eventAutoCollectSettingsStore.save(
                    EventAlbumAutoCollectSettings(
                        enabled = autoCollectEnabled,
                        windowStartMillis = fixedStart.time,
                        windowEndMillis = fixedEnd.time,
                        includeVideos = false,
                        wifiOnly = wifiOnly,
                        skipOwnAlbumOnlyMePhotos = skipOnlyMe,
                    ),
                    created.id,
                    notifyChange = true,
                )
                // Runs after the settings save so the coordinator reads the new window and flags.
                eventAlbumAutoCollectCoordinator.syncDateRules()
                eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
                detailSnapshotStore.save(created)
                coverStore.invalidate()
                entitlementCache.refresh(force = true)
                refresh()
                // Armed before onCreated so the prompt is pending when the caller reacts.
                PendingEventAlbumInvitePrompt.arm(created.id)
                delay(280)
                onCreated(created)
            } catch (e: ApiException) {
                when {
                    e.isUnauthorized() -> _uiState.update { s ->
                        s.copy(toast = AlbumsToast.Res(R.string.albums_load_failed))
                    }
                    // Shows the server's quota message, then opens the membership screen focused
                    // on upgrading.
                    e.isSharedAlbumQuotaExceeded() -> {
                        val msg = QuotaErrorHandler.ownerSharedAlbumQuotaMessage(e.payload)
                        _uiState.update { s -> s.copy(toast = AlbumsToast.External(msg)) }
                        membershipNav.openMembership(MembershipEntryFocus.Upgrade)
                        publishSharedAlbumCreateHints()
                    }
                    else -> _uiState.update { s -> s.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
                }
            } catch (e: Exception) {
                _uiState.update { s ->
                    s.copy(toast = AlbumsToast.Res(R.string.albums_create_failed))
                }
            } finally {
                // Runs on every exit, including the blank-title early return and both catch paths,
                // so isCreating never stays true.
                _uiState.update { it.copy(isCreating = false) }
            }
        }
    }

}
