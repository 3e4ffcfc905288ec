package com.sysatra.feature.albums

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.QuotaErrorHandler
import com.sysatra.feature.shared.SharedAlbumRepository
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import com.sysatra.feature.shared.SharedContributionMessageSync
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumsViewModel @Inject constructor(
    private val albumRepository: AlbumRepository,
    @param:ApplicationContext private val appContext: Context,
    private val snackbarBus: SnackbarBus,
    private val backgroundWorkBus: BackgroundWorkBus,
    private val duplicatePreflight: DuplicatePreflightService,
    private val friendsRepository: FriendsRepository,
    private val sharedAlbumInviteMessageStore: SharedAlbumInviteMessageStore,
    private val sharedAlbumRepository: SharedAlbumRepository,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val authTokenStore: AuthTokenStore,
    private val entitlementCache: BillingEntitlementCache,
    private val functionRepository: FunctionRepository,
    private val autoAlbumGroupingStore: AutoAlbumGroupingStore,
    private val autoAlbumCleanupStore: AutoAlbumCleanupStore,
    private val lifecycleBatchStore: AlbumLifecycleBatchStore,
    private val albumLifecycleBatchReconciler: AlbumLifecycleBatchReconciler,
    private val contributionMessageSync: SharedContributionMessageSync,
    private val deletedAlbumSuppressionStore: DeletedAlbumSuppressionStore,
    private val connectivityObserver: ConnectivityObserver,
  ) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())

    /**
     * The wire strings are fixed here, so renaming an enum constant does not change what is sent.
     * Adding a constant breaks the exhaustive when until it is mapped.
     */
    private fun AlbumListPrimaryTab.toNetworkValue(): String =
      when (this) {
        AlbumListPrimaryTab.Personal -> "PERSONAL"
        AlbumListPrimaryTab.Shared -> "SHARED"
        AlbumListPrimaryTab.Family -> "FAMILY"
      }

    private fun AlbumLifecycleFilter.toNetworkValue(): String =
      when (this) {
        AlbumLifecycleFilter.Normal -> "NORMAL"
        AlbumLifecycleFilter.Trash -> "TRASH"
        AlbumLifecycleFilter.All -> "ALL"
      }

    /**
     * Only albums passing tracksSharedUnseen are indexed. Each album uses its recent contributions
     * when present, and the detail fetch only when that list is empty.
     */
    private suspend fun syncSharedUnseenIndex(albums: List<AlbumDto>) {
      val userId = authTokenStore.getUserId()
      val sharedAlbums = albums.filter { it.tracksSharedUnseen() }
      for (album in sharedAlbums) {
        if (album.recentContributions.isNotEmpty()) {
          SharedContributionBatchReconciler.syncFromRecentContributions(album, userId, lifecycleBatchStore)
          sharedUnseenStore.registerContributions(album.id, album.recentContributions, userId)
          contributionMessageSync.syncFromContributions(album.id, album.title, album.recentContributions, userId)
          continue
        }
        // Without recent contributions, fall back to the full detail; failures are ignored per album.
        runCatching {
          val detail = sharedAlbumRepository.getSharedAlbumDetail(album.id)
          sharedUnseenStore.registerItems(album.id, detail.photos, userId)
        }
      }
      // The id set includes albums whose detail fetch failed, so a failed fetch still keeps the
      // album active. An empty album list passes an empty set.
      sharedUnseenStore.reconcileActiveAlbums(sharedAlbums.map { it.id }.toSet(), true)
    }

    fun prepareManualCreateSheet() {
      viewModelScope.launch {
        // The refresh finishes before the hints are read, so the sheet sees the refreshed
        // entitlement values. With force = false, a cached value may be reused.
        entitlementCache.refresh(force = false)
        publishSharedAlbumCreateHints()
      }
    }

    /**
     * All three fields come from the same shareAlbumRequiresUpgrade flag, so the create permission
     * and the upgrade message always agree.
     */
    private fun publishSharedAlbumCreateHints() {
      _uiState.update {
        it.copy(
          canCreateSharedAlbum = !entitlementCache.shareAlbumRequiresUpgrade,
          sharedAlbumQuotaHint = entitlementCache.sharedAlbumQuotaHintOrNull(),
          sharedAlbumUpgradeMessage =
            if (entitlementCache.shareAlbumRequiresUpgrade) {
              "\u666e\u901a\u5171\u4eab\u76f8\u518c\u5df2\u8fbe\u5f53\u524d\u6863\u4f4d\u4e0a\u9650\uff1b\u6eda\u52a8\u76f8\u518c\u5171\u4eab\u4e0d\u8ba1\u5165\u6b64\u914d\u989d\u3002\u5347\u7ea7\u540e\u53ef\u521b\u5efa\u66f4\u591a\u3002"
            } else {
              null
            },
        )
      }
    }

    /**
     * Zero or negative limits become null rather than a number, for example 0 -> null and 5 -> 5.
     */
    private fun memberQuotaHints(): QuotaErrorHandler.MemberQuotaHints =
      QuotaErrorHandler.MemberQuotaHints(
        entitlementCache.tierDisplayName,
        entitlementCache.maxFriendsAlbumInvites.takeIf { it > 0 },
        entitlementCache.maxCustomGroupMembers.takeIf { it > 0 },
        entitlementCache.maxCustomGroupsOwned.takeIf { it > 0 },
        entitlementCache.maxFamilyMembers.takeIf { it > 0 },
      )

    /**
     * onCreated runs on viewModelScope only after createAlbum returns, and never if the scope is
     * cancelled first.
     */
    fun createManualAlbum(title: String, visibility: String, onCreated: (AlbumDto) -> Unit) {
      viewModelScope.launch {
        val album = albumRepository.createAlbum(title, visibility)
        onCreated(album)
      }
    }
  }
