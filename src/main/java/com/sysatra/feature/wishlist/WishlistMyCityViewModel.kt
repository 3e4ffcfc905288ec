/*
 * Drives the my-city screen: it fetches the city list and one city's detail from
 * SysaTraRepository, unlocks cities from a device location, and moves places between the visited,
 * want and discover groups or into a wishlist. All state lives in one MutableStateFlow that every
 * method changes through update, and the UI reads it as uiState. List and detail fetches each
 * carry a generation number so only the latest response is applied, while most write actions share
 * the working flag and are dropped when one is already running. After each place change the detail
 * is reloaded quietly, keeping the group the action chose.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.MyCityGroupDto
import com.sysatra.core.model.MyCityPlaceDto
import com.sysatra.core.model.WishlistPlacePointWrite
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keys of the three place groups; selectGroup accepts only these values, and the methods below
 * write the same strings as literals.
 */
internal const val GROUP_DISCOVER = "discover"
internal const val GROUP_VISITED = "visited"
internal const val GROUP_WANT = "want"

/** "我的城市"的状态。 */
@HiltViewModel
class WishlistMyCityViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val locationClient: NearbyDeviceLocationClient,
) : ViewModel() {
    /**
     * Every change goes through update, which reruns its lambda if another coroutine changed the
     * state meanwhile, so concurrent coroutines don't overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(WishlistMyCityUiState())
    val uiState: StateFlow<WishlistMyCityUiState> = _uiState.asStateFlow()

    /**
     * Each list or detail request takes the next number from its counter and applies its result
     * only if the counter hasn't moved since. Example: calling load() twice gives generations 1
     * and 2; if the first reply arrives last it sees 2 and is dropped. The counters are separate,
     * so a detail reload never discards a list reply.
     */
    private var citiesGeneration = 0
    private var detailGeneration = 0

    init {
        // The list is fetched once on creation; loading already starts true in the default state,
        // so the first frame shows the spinner.
        load()
    }

    /** 拉城市列表;只采用最新一次请求的结果。 */
    fun load() {
        val generation = ++citiesGeneration
        viewModelScope.launch {
            // The spinner shows only while there is no list yet; a reload with cities already
            // shown keeps them on screen and just clears the old error.
            _uiState.update { it.copy(loading = it.cities.isEmpty(), errorMessage = null) }
            try {
                val cities = repository.myCities()
                // A newer load() has started, so this reply is stale and must not replace its
                // result.
                if (generation != citiesGeneration) return@launch
                _uiState.update { it.copy(cities = cities.cities, loading = false) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of the catch
                // below reporting it as an error.
                throw error
            } catch (error: Throwable) {
                // Stale failures are ignored too, so an old error can't hide a newer successful
                // list.
                if (generation != citiesGeneration) return@launch
                _uiState.update { it.copy(loading = false, errorMessage = error.message.orEmpty()) }
            }
        }
    }

    fun refresh() {
        // 重拉列表,并把当前开着的城市详情一起重拉。
        val opened = _uiState.value.detail?.city?.cityId
        load()
        // The detail reload is quiet, so the selected group is kept and the loading flag isn't
        // raised for it.
        if (opened != null) open(opened, quiet = true)
    }

    /**
     * A non-quiet open shows loading and resets the group to visited; a quiet one, used after
     * edits, leaves the loading flag and the group alone. Only the newest open() result or error
     * is applied, checked through detailGeneration.
     */
    fun open(cityId: String, quiet: Boolean = false) {
        val generation = ++detailGeneration
        viewModelScope.launch {
            if (!quiet) _uiState.update { it.copy(loading = true, errorMessage = null) }
            try {
                val detail = repository.myCityDetail(cityId)
                if (generation != detailGeneration) return@launch
                _uiState.update {
                    it.copy(
                        detail = detail,
                        group = if (quiet) it.group else "visited",
                        loading = false,
                        errorMessage = null,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (generation != detailGeneration) return@launch
                _uiState.update { it.copy(loading = false, errorMessage = error.message.orEmpty()) }
            }
        }
    }

    /**
     * Closing also resets the group, so the next city starts on visited, matching what a non-quiet
     * open does.
     */
    fun closeDetail() = _uiState.update { it.copy(detail = null, group = "visited") }

    fun selectGroup(group: String) {
        // Unknown keys are ignored, leaving the current group in place.
        if (group !in setOf("visited", "want", "discover")) return
        _uiState.update { it.copy(group = group) }
    }

    /** 是否已有定位权限。 */
    fun isLocationAuthorized(): Boolean = locationClient.isLocationAuthorized()

    /** 现取一次定位再解锁;取不到位置就报错。 */
    fun unlockCurrent() {
        // The working guard keeps a second tap from starting another location request while one is
        // running.
        if (_uiState.value.working) return
        viewModelScope.launch {
            _uiState.update { it.copy(working = true, errorMessage = null) }
            // getOrNull turns any failure of the location request into null, which is reported the
            // same way as having no position.
            val anchor = locationClient.requestFreshCoordinate().getOrNull()
            if (anchor == null) {
                _uiState.update { it.copy(working = false, errorMessage = "暂时没有拿到位置") }
                return@launch
            }
            // working must be false again before calling unlock, because unlock returns at once
            // while working is set; without this step the fresh position would be fetched and then
            // thrown away.
            _uiState.update { it.copy(working = false) }
            unlock(anchor.latitude, anchor.longitude, anchor.accuracyMeters)
        }
    }

    /** 用定位解锁;cityId 为空说明当前位置不在已开放的城市里。 */
    fun unlock(latitude: Double, longitude: Double, accuracy: Double) {
        if (_uiState.value.working) return
        viewModelScope.launch {
            _uiState.update { it.copy(working = true, errorMessage = null) }
            try {
                val result = repository.unlockMyCityByLocation(latitude, longitude, accuracy)
                // A blank cityId from the server means the position is outside every opened city;
                // neither the list nor a detail is reloaded then.
                if (result.cityId.isBlank()) {
                    _uiState.update { it.copy(working = false, errorMessage = "当前位置不在已开放的城市里") }
                    return@launch
                }
                _uiState.update { it.copy(working = false) }
                // After a successful unlock the list is reloaded and the city opened non-quietly,
                // so it appears with the visited group selected.
                load()
                open(result.cityId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update { it.copy(working = false, errorMessage = error.friendlyMessage()) }
            }
        }
    }

    /** 领取链接交给调用方打开;链接为空时提示微信小程序打不开。 */
    fun guessLink(onLink: (String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(working = true, errorMessage = null) }
            try {
                val link = repository.myCityGuessLink()
                // working is cleared before the callback runs, so the caller opens the link from
                // an idle state; a blank urlLink sets the mini-program error instead of calling
                // onLink.
                _uiState.update { it.copy(working = false) }
                if (link.urlLink.isNotBlank()) onLink(link.urlLink)
                else _uiState.update { it.copy(errorMessage = "微信小程序暂时打不开") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update { it.copy(working = false, errorMessage = error.friendlyMessage()) }
            }
        }
    }

    /**
     * The detail is captured before work starts, so the save and the reload target the city that
     * was open at tap time. The group switches to want, and since a quiet open keeps the group,
     * the reloaded detail shows want.
     */
    fun saveAsWant(placeId: String) {
        val detail = _uiState.value.detail ?: return
        work {
            repository.saveMyCityPlace(detail.city.cityId, placeId)
            _uiState.update { it.copy(group = "want") }
            open(detail.city.cityId, quiet = true)
        }
    }

    fun unsave(placeId: String) {
        val detail = _uiState.value.detail ?: return
        work {
            repository.unsaveMyCityPlace(detail.city.cityId, placeId)
            // As in saveAsWant, the group is set before the quiet open runs, so the reloaded
            // detail shows discover.
            _uiState.update { it.copy(group = "discover") }
            open(detail.city.cityId, quiet = true)
        }
    }

    fun markVisited(placeId: String) {
        val detail = _uiState.value.detail ?: return
        work {
            // Check-in needs only the place id; the captured city id is used for the reload alone.
            repository.checkInMyCityPlace(placeId)
            _uiState.update { it.copy(group = "visited") }
            open(detail.city.cityId, quiet = true)
        }
    }

    /** 拉取我的清单并打开清单选择器。 */
    fun prepareAddToWishlist(place: MyCityPlaceDto) {
        // Runs without the working guard and leaves working alone; on failure the raw message is
        // shown instead of friendlyMessage and the picker stays closed.
        viewModelScope.launch {
            try {
                val wishlists = repository.listMyWishlists()
                _uiState.update {
                    it.copy(myWishlists = wishlists.items, pendingPlace = place, wishlistPickerOpen = true)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = error.message.orEmpty()) }
            }
        }
    }

    fun dismissWishlistPicker() {
        // Clearing pendingPlace makes a later addToWishlist return without doing anything.
        _uiState.update { it.copy(pendingPlace = null, wishlistPickerOpen = false) }
    }

    fun addToWishlist(wishlistId: String) {
        // Both a pending place and an open detail are needed, because the request carries the
        // detail's city name.
        val place = _uiState.value.pendingPlace ?: return
        val detail = _uiState.value.detail ?: return
        // The picker closes right away, before work checks the working flag; pendingPlace is
        // cleared only after the write succeeds.
        _uiState.update { it.copy(wishlistPickerOpen = false) }
        work {
            // The point list holds one entry only when both coordinates exist; with lat 31.2 and
            // lng null it is empty and the place is sent without points.
            val coordinates = listOfNotNull(
                if (place.lat != null && place.lng != null) WishlistPlacePointWrite(place.lat!!, place.lng!!) else null,
            )
            repository.addWishlistPlace(
                wishlistId = wishlistId,
                body = WishlistPlaceWriteRequest(
                    sourceKey = place.id,
                    displayName = place.name,
                    category = place.category,
                    city = detail.city.name,
                    points = coordinates,
                ),
            )
            // A place added while discover is shown switches the view to want; any other group
            // stays selected.
            _uiState.update {
                it.copy(
                    pendingPlace = null,
                    group = if (it.group == "discover") "want" else it.group,
                )
            }
            open(detail.city.cityId, quiet = true)
        }
    }

    /** 用光标拉当前分组的下一页,追加到详情里。 */
    fun loadMore(cursor: String) {
        // The group and detail are taken from this snapshot. A page that returns after the detail
        // was closed or replaced is dropped.
        val state = _uiState.value
        val detail = state.detail ?: return
        // Shares the working flag with the write actions, so no page is fetched while one of them
        // runs and two pages can't be requested at once.
        if (state.working) return
        viewModelScope.launch {
            _uiState.update { it.copy(working = true) }
            try {
                val page = repository.myCityPlaces(detail.city.cityId, state.group, cursor)
                _uiState.update {
                    // Identity, not equality, is compared, so a detail stored by any later open()
                    // counts as replaced even if its content is equal.
                    if (it.detail !== detail) return@update it.copy(working = false)
                    // A group missing from the detail starts from a MyCityGroupDto holding only
                    // the page's total as its count.
                    val group = detail.groups[state.group] ?: MyCityGroupDto(count = page.total)
                    // Places are appended and the cursor replaced by the page's; for example 20
                    // loaded places plus a page of 20 give 40, with the page's nextCursor used by
                    // the next call.
                    val merged = group.copy(places = group.places + page.places, nextCursor = page.nextCursor)
                    // Adding the pair replaces just that group's entry and keeps the other groups
                    // as they were in the snapshot.
                    val next = detail.copy(groups = detail.groups + (state.group to merged))
                    it.copy(detail = next, working = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update { it.copy(working = false, errorMessage = error.message.orEmpty()) }
            }
        }
    }

    fun clearError() = _uiState.update { it.copy(errorMessage = null) }

    /** 统一的忙碌/错误处理;已有操作在进行时直接忽略。 */
    private fun work(block: suspend () -> Unit) {
        // Only the first action runs while working is set; others are dropped, not queued. working
        // is cleared once block returns, which is before the open() it launched has finished
        // reloading the detail.
        if (_uiState.value.working) return
        viewModelScope.launch {
            _uiState.update { it.copy(working = true, errorMessage = null) }
            try {
                block()
                _uiState.update { it.copy(working = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _uiState.update { it.copy(working = false, errorMessage = error.friendlyMessage()) }
            }
        }
    }

    /**
     * Matches substrings of the message in order and the first hit wins: a message containing both
     * city_locked and 503 gives the not-unlocked text. A blank message falls back to a generic
     * text; any other unmatched one is shown unchanged.
     */
    private fun Throwable.friendlyMessage(): String {
        val text = message.orEmpty()
        return when {
            "location_inaccurate" in text -> "定位不够准，请到开阔处再试"
            "city_not_available" in text -> "这座城市还没有开放"
            "city_locked" in text -> "这座城市还没有解锁"
            "503" in text || "not configured" in text -> "城市地图还没有开放"
            else -> text.ifBlank { "操作没有完成" }
        }
    }
}
