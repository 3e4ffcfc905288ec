package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.AlbumFlushFingerprintSync
import com.sysatra.feature.shared.AlbumMembershipFingerprintRegistrar
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SinglePhotoAddToAlbumViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val albumSyncService: AlbumSyncService,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val fingerprintRegistrar: AlbumMembershipFingerprintRegistrar,
    private val networkMonitor: NetworkMonitor,
    private val localWipe: SharedAlbumLocalWipe,
    private val membershipStore: AlbumMembershipLocalStore,
    private val authTokenStore: AuthTokenStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
) : ViewModel() {

    /**
     * These start null, so code reading them must handle the unset case.
     */
    private var photoLocalId: String? = null
    private var fingerprintId: String? = null
    private var hostMembership: SinglePhotoAddToAlbumHostMembership? = null
    /**
     * Holds a single Job reference; assigning a new one does not cancel the previous job, so it
     * must be cancelled explicitly if only one may run.
     */
    private var pendingJob: Job? = null

    private val _uiState = MutableStateFlow(SinglePhotoAddToAlbumUiState())
    /**
     * Exposed read-only so collectors cannot emit; only this class updates the state.
     */
    val uiState: StateFlow<SinglePhotoAddToAlbumUiState> = _uiState.asStateFlow()

    /**
     * Starts empty, so a lookup before any query returns null rather than failing.
     */
    private var membershipQueryUploadedBy: Map<String, String> = emptyMap()

    private companion object {
        const val TAG = "SinglePhotoAddAlbum"
    }

}
