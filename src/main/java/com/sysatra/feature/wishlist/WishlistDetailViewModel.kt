package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistModerationWatch
import com.sysatra.feature.wishlist.domain.WishlistPendingRemoval
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistDetailViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val footprint: WishlistLocalFootprint,
    private val photoLinks: WishlistPhotoLinks,
    private val mutations: WishlistMutations,
    private val manualVisits: WishlistManualVisitStore,
    private val autoBind: WishlistPhotoAutoBindRunner,
    private val location: NearbyDeviceLocationClient,
    private val cityIndex: WishlistCityIndexStore,
    private val weChatShare: WishlistWeChatShareRunner,
) : ViewModel(), WishlistPhotoDeckSource {
    private lateinit var wishlistId: String
    private val _uiState = MutableStateFlow(WishlistDetailUiState())
    val uiState: StateFlow<WishlistDetailUiState> = _uiState.asStateFlow()
    private val placesAwaitingFetch = mutableSetOf<String>()
    /**
     * The catalog lambda is handed to the tracker rather than fetched here.
     */
    private val tracker = WishlistVisitTracker(footprint, photoLinks, manualVisits, autoBind) {
        repository.hotelHistoryCatalog().items
    }
    private var visitEpoch = 0
    private val moderationWatch = WishlistModerationWatch()
    private val removalCommits = mutableSetOf<String>()
    private val removalCommitsScope = WishlistRemovalCommitScope()
    private val undoneRemovals = mutableSetOf<String>()
    private var removalToken = 0L
    private var detailFetchEpoch = 0
    private var pendingRemoval: WishlistPendingRemoval? = null
    /**
     * One guard for both share methods, so a place share and a wishlist share never run at the
     * same time, and repeated taps are ignored while one runs.
     */
    private var sharingWeChat = false

    init {
        viewModelScope.launch {
            // drop(1) skips the first value the revision flow emits, so only later changes to
            // manual visits invalidate the tracker's manual evidence and bump visitEpoch.
            manualVisits.revision.drop(1).collect {
                tracker.invalidateManualEvidence()
                visitEpoch += 1
            }
        }
    }

    fun wechatShareAvailable(): Boolean = weChatShare.isAvailable()

    fun canSharePlaceLocation(): Boolean = weChatShare.canSharePlaceLocation()

    fun sharePlaceLocation(place: WishlistPlaceDto, failureMessage: String) {
        // A place with no points has nothing to share, so the call returns silently.
        if (!canSharePlaceLocation() || sharingWeChat || place.points.isEmpty()) return
        viewModelScope.launch {
            try {
                sharingWeChat = true
                // Short pause before handing the place to the share runner.
                delay(280)
                weChatShare.sharePlaceLocation(place)
            } catch (error: CancellationException) {
                sharingWeChat = false
                throw error
            } catch (_: Exception) {
                _uiState.update { it.copy(failureMessage = failureMessage) }
            } finally {
                sharingWeChat = false
            }
        }
    }

    fun shareToWeChat(failureMessage: String) {
        val detail = _uiState.value.detail ?: return
        // Only public wishlists are shared. visitedCount is read before launching, so the shared
        // count matches the state at tap time.
        if (!detail.isPublic || sharingWeChat) return
        val visitedCount = _uiState.value.visitedCount
        viewModelScope.launch {
            try {
                sharingWeChat = true
                weChatShare.share(detail, visitedCount)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _uiState.update { it.copy(failureMessage = failureMessage) }
            } finally {
                sharingWeChat = false
            }
        }
    }

}
