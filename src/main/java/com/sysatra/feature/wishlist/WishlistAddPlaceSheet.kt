package com.sysatra.feature.wishlist

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistAddKind
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import com.sysatra.feature.wishlist.domain.WishlistPlaceSubmission
import com.sysatra.feature.wishlist.domain.wishlistAnchorAfterDeviceFailure
import com.sysatra.feature.wishlist.domain.wishlistDistanceAmount
import com.sysatra.feature.wishlist.domain.wishlistFilterBoundPlaces
import com.sysatra.feature.wishlist.domain.wishlistInitialAddAnchor
import dagger.hilt.android.EntryPointAccessors
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dialog for adding an entry to a wishlist: builds the remembered state, starts the
// location and search effects, and shows the error dialogs.
@Composable
fun WishlistAddPlaceSheet(
    viewModel: WishlistDetailViewModel,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the entry point lookup runs once; the application context keeps the client
    // from holding this screen's context.
    val locationClient = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            WishlistLocationEntryPoint::class.java,
        ).locationClient()
    }
    val kind = remember { mutableStateOf(viewModel.defaultAddKind()) }
    val query = remember { mutableStateOf("") }
    val anchor = remember { mutableStateOf(WishlistAddAnchor.DeviceLocation) }
    val hasUserSelectedAnchor = remember { mutableStateOf(false) }
    val device = remember { mutableStateOf<WishlistGeoPoint?>(null) }
    val resolvingDevice = remember { mutableStateOf(false) }
    val boundPlaces = remember { mutableStateOf(emptyList<WishlistBoundPlace>()) }
    val boundLoaded = remember { mutableStateOf(false) }
    val nearbyPlaces = remember { mutableStateOf(emptyList<WishlistAddNearbyPlace>()) }
    val nearbyLoading = remember { mutableStateOf(false) }
    val nearbyUnavailable = remember { mutableStateOf(false) }
    val nearbyTicket = remember { mutableIntStateOf(0) }
    val searchResults = remember { mutableStateOf(emptyList<WishlistAddPlaceCandidate>()) }
    val hintResults = remember { mutableStateOf(emptyList<WishlistPlaceSearchHint>()) }
    val searching = remember { mutableStateOf(false) }
    val hasSearched = remember { mutableStateOf(false) }
    val searchTicket = remember { mutableIntStateOf(0) }
    val dismissAfterConfirm = remember { mutableStateOf(false) }
    val searchFailed = remember { mutableStateOf(false) }
    val deviceErrorMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<WishlistPlaceError?>(null) }
    val permissionRequested = remember { mutableStateOf(false) }
    // Strings are resolved during composition because coroutine and callback code cannot call
    // stringResource.
    val unknownError = stringResource(R.string.wishlist_error_unknown)
    val locationUnavailableMessage = stringResource(R.string.wishlist_add_location_unavailable)
    // Only the first, highest-priority locale is considered.
    val locale = LocalConfiguration.current.locales[0]
    // True unless the UI language is Chinese, Japanese or Korean.
    val nonCjkLocale = !setOf("zh", "ja", "ko").contains(locale.language)

    fun updatePickedDevice(fromUser: Boolean, force: Boolean) {
        applyCoordinate(
            scope = scope,
            viewModel = viewModel,
            locationUnavailable = locationUnavailableMessage,
            resolvingDevice = resolvingDevice,
            device = device,
            hasUserSelectedAnchor = hasUserSelectedAnchor,
            anchor = anchor,
            errorMessage = errorMessage,
            searchQuery = query,
            nearbyPlaces = nearbyPlaces,
            nearbyTicket = nearbyTicket,
            nearbyLoading = nearbyLoading,
            nearbyUnavailable = nearbyUnavailable,
            fromUser = fromUser,
            force = force,
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        onPermissionResult(
            permissionRequested,
            scope,
            viewModel,
            locationUnavailableMessage,
            resolvingDevice,
            device,
            hasUserSelectedAnchor,
            anchor,
            errorMessage,
            query,
            nearbyPlaces,
            nearbyTicket,
            nearbyLoading,
            nearbyUnavailable,
            result,
        )
    }

    // Keyed on Unit, so this runs once while the sheet stays in composition. Bound places load
    // first; boundLoaded flips only afterwards, which separates "none bound" from "not loaded
    // yet".
    LaunchedEffect(Unit) {
        boundPlaces.value = viewModel.boundPlaces()
        boundLoaded.value = true
        if (locationClient.isLocationAuthorized()) {
            // With permission already granted, the fix is treated as user-driven but not forced.
            updatePickedDevice(fromUser = true, force = false)
        } else {
            // Both fine and coarse are requested; onPermissionResult receives the grant map and
            // decides how to continue.
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Runs again on every query change, but only a blank query resets the search state; a
    // non-blank value leaves the lists untouched here.
    LaunchedEffect(query.value) {
        if (query.value.isBlank()) {
            // Bumping the ticket marks any search started before the query went blank as outdated,
            // so its results can be told apart from current ones.
            searchTicket.intValue = searchTicket.intValue + 1
            searching.value = false
            hasSearched.value = false
            searchResults.value = emptyList()
            hintResults.value = emptyList()
        }
    }

    // The empty-search state applies only to Place entries anchored at a resolved device location
    // with no query typed.
    val showPlaceSearchEmpty =
        kind.value == WishlistAddKind.Place &&
            anchor.value == WishlistAddAnchor.DeviceLocation &&
            device.value != null &&
            query.value.isBlank()
    // Not remembered, so searchCities runs on every recomposition while City is picked and the
    // query is non-blank.
    val cityResults =
        if (kind.value == WishlistAddKind.City && query.value.isBlank().not()) {
            viewModel.searchCities(query.value)
        } else {
            emptyList()
        }
    // Also evaluated for a blank query, so the list reflects every bound place before any typing.
    val filteredBoundPlaces = wishlistFilterBoundPlaces(boundPlaces.value, query.value)

    fun dismissSheet() {
        dismissDialog(onDismiss, dismissAfterConfirm)
    }

    // Taps outside do not close the sheet; back presses still go through dismissSheet. Platform
    // default width is off so the content sets its own width.
    Dialog(
        onDismissRequest = { dismissSheet() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        dialogContent(scope, viewModel, unknownError, cityResults, nonCjkLocale, locale, onDismiss, locationClient, permissionLauncher, locationUnavailableMessage, filteredBoundPlaces, showPlaceSearchEmpty, dismissAfterConfirm, kind, deviceErrorMessage, searchTicket, searching, hasSearched, searchResults, hintResults, query, anchor, device, errorMessage, searchFailed, error, resolvingDevice, hasUserSelectedAnchor, permissionRequested, nearbyPlaces, nearbyTicket, nearbyLoading, nearbyUnavailable, boundLoaded, boundPlaces)
    }

    // Copied to a local so the text lambda captures a non-null value.
    val placeError = error.value
    if (placeError != null) {
        AlertDialog(
            onDismissRequest = { clearError(viewModel, error) },
            confirmButton = {
                TextButton(onClick = { clearError(viewModel, error) }) {
                    Text(stringResource(R.string.wishlist_action_ok))
                }
            },
            title = { Text(stringResource(R.string.wishlist_title)) },
            text = { Text(placeError.toString()) },
        )
    }
    // Independent of the place error above, so both alert dialogs can be shown at once.
    val message = errorMessage.value
    if (message != null) {
        AlertDialog(
            onDismissRequest = { clearError(errorMessage) },
            confirmButton = {
                TextButton(onClick = { clearError(errorMessage) }) {
                    Text(stringResource(R.string.wishlist_action_ok))
                }
            },
            title = { Text(stringResource(R.string.wishlist_title)) },
            text = { Text(message) },
        )
    }
}

internal fun kindOf(state: MutableState<WishlistAddKind>): WishlistAddKind = state.value

private fun textOf(state: MutableState<String>): String = state.value

internal fun anchorOf(state: MutableState<WishlistAddAnchor>): WishlistAddAnchor = state.value

private fun showCoordinates(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowCoordinates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun geoPointOf(state: MutableState<WishlistGeoPoint>): WishlistGeoPoint = state.value

private fun showAddress(state: MutableState<Boolean>): Boolean = state.value

private fun setShowAddress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun boundPlacesOf(state: MutableState<List<WishlistBoundPlace>>): List<WishlistBoundPlace> = state.value

private fun showBounds(state: MutableState<Boolean>): Boolean = state.value

private fun setShowBounds(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun nearbyPlacesOf(state: MutableState<List<WishlistAddNearbyPlace>>): List<WishlistAddNearbyPlace> = state.value

internal fun isNearbyLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setNearbyLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNearbyUnavailable(state: MutableState<Boolean>): Boolean = state.value

private fun setNearbyUnavailable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nearbyTicketOf(state: MutableIntState): Int = state.intValue

private fun candidatesOf(state: MutableState<List<WishlistAddPlaceCandidate>>): List<WishlistAddPlaceCandidate> = state.value

private fun hintsOf(state: MutableState<List<WishlistPlaceSearchHint>>): List<WishlistPlaceSearchHint> = state.value

private fun showHints(state: MutableState<Boolean>): Boolean = state.value

private fun setShowHints(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showResults(state: MutableState<Boolean>): Boolean = state.value

private fun setShowResults(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resultTicketOf(state: MutableIntState): Int = state.intValue

internal fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPicking(state: MutableState<Boolean>): Boolean = state.value

private fun setPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun queryOf(state: MutableState<String>): String = state.value

private fun labelOf(state: MutableState<String>): String = state.value

private fun errorOf(state: MutableState<WishlistPlaceError>): WishlistPlaceError? = state.value

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Fetches places near point into the sheet's state; each call takes a new ticket number so
 * overlapping requests can tell which one is current.
 */
private fun loadNearby(
    scope: CoroutineScope,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    model: WishlistDetailViewModel,
    point: WishlistGeoPoint,
    force: Boolean,
) {
    // Without force a non-empty list is reused, but an empty list never counts as loaded, so an
    // area with no nearby places is fetched again on every call.
    if (!force && nearbyPlacesOf(nearby).isNotEmpty()) return
    // The ticket is bumped before launching, so any request still in flight goes stale at once: if
    // request 3 is running and this call takes 4, the result of 3 is dropped.
    val ticket = nearbyTicketOf(nearbyTicket) + 1
    setNearbyTicket(nearbyTicket, ticket)
    setNearbyLoading(nearbyLoading, true)
    // Clears an earlier failure so the sheet shows loading rather than unavailable while the new
    // request runs.
    setNearbyUnavailable(nearbyUnavailable, false)
    // Only the most recent request may update the sheet's state.
    scope.launch {
        runCatching { model.nearbyAddPlaces(point.latitude, point.longitude) }
            .onSuccess { places ->
                if (ticket == nearbyTicketOf(nearbyTicket)) {
                    setNearbyPlaces(nearby, places)
                    setNearbyUnavailable(nearbyUnavailable, false)
                }
            }
            .onFailure {
                // On failure the previously loaded list stays as it was; only the unavailable flag
                // changes.
                if (ticket == nearbyTicketOf(nearbyTicket)) setNearbyUnavailable(nearbyUnavailable, true)
            }
        // Runs after success and failure alike; a stale request leaves the flag alone, so loading
        // stays true until the latest request finishes.
        if (ticket == nearbyTicketOf(nearbyTicket)) setNearbyLoading(nearbyLoading, false)
    }
}

/**
 * Starts a search for the trimmed query and applies its results only while its ticket is still
 * current. A blank query or the VisitedPlaces anchor does nothing.
 */
@Suppress("LongParameterList")
private fun runSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    anchor: MutableState<WishlistAddAnchor>,
    searchTicket: MutableIntState,
    searching: MutableState<Boolean>,
    suggestionsPending: MutableState<Boolean>,
    candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    hints: MutableState<List<WishlistPlaceSearchHint>>,
    model: WishlistDetailViewModel,
    device: MutableState<WishlistGeoPoint?>,
    unknownMessage: String,
    errorMessage: MutableState<String>,
) {
    val keyword = readQuery(query).trim()
    if (keyword.isEmpty()) {
        return
    }
    if (readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces) {
        return
    }
    // Bumping the ticket before launching means any later search, or a switch to VisitedPlaces,
    // makes this run's results stale so they are dropped.
    val ticket = readSearchTicket(searchTicket) + 1
    setSearchTicket(searchTicket, ticket)
    setSearching(searching, true)
    setSuggestionsPending(suggestionsPending, true)
    setCandidates(candidates, emptyList())
    setHints(hints, emptyList())
    // Captures the anchor at call time. The coroutine compares it with the live state later.
    val selection = readAnchor(anchor)
    scope.launch {
        var resolved = selection
        var point = readDevicePoint(device)
        if (resolved == WishlistAddAnchor.DeviceLocation && point == null) {
            val coordinate = model.deviceCoordinate()
            if (coordinate == null) {
                resolved = wishlistAnchorAfterDeviceFailure()
                // Only fall back if the user has not picked another anchor while the coordinate
                // was being resolved.
                if (readAnchor(anchor) == WishlistAddAnchor.DeviceLocation) {
                    setAnchor(anchor, resolved)
                }
            } else {
                point = coordinate
                setDevicePoint(device, coordinate)
            }
        }
        // deviceCoordinate may suspend, so a newer search or an anchor change may have happened
        // meanwhile. Only the latest ticket may write state.
        if (ticket != readSearchTicket(searchTicket)) {
            return@launch
        }
        if (readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces) {
            setSearching(searching, false)
            return@launch
        }
        // Coordinates are sent only for DeviceLocation with a resolved point. Otherwise both are
        // null.
        val lat =
            if (resolved == WishlistAddAnchor.DeviceLocation && point != null) {
                point.latitude
            } else {
                null
            }
        val lng =
            if (resolved == WishlistAddAnchor.DeviceLocation && point != null) {
                point.longitude
            } else {
                null
            }
        runCatching {
            model.searchAddPlaces(
                query = keyword,
                deviceLatitude = lat,
                deviceLongitude = lng,
            )
        }.onSuccess { outcome ->
            if (ticket != readSearchTicket(searchTicket) ||
                readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces
            ) {
                return@onSuccess
            }
            setCandidates(candidates, outcome.candidates)
            setHints(hints, outcome.hints)
        }.onFailure { e ->
            if (ticket != readSearchTicket(searchTicket)) {
                return@onFailure
            }
            // Blank or missing exception messages fall back to unknownMessage.
            setErrorMessage(errorMessage, e.message?.takeIf { it.isNotBlank() } ?: unknownMessage)
        }
        // A newer search owns the searching flag, so a stale run leaves it alone.
        if (ticket == readSearchTicket(searchTicket)) {
            setSearching(searching, false)
        }
    }
}

/** Switches the anchor, then clears or reruns the search and loads or clears the nearby places. */
@Suppress("LongParameterList")
internal fun selectAnchor(
    anchorState: MutableState<WishlistAddAnchor>,
    searchTicket: MutableIntState,
    searching: MutableState<Boolean>,
    suggestionsPending: MutableState<Boolean>,
    candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    hints: MutableState<List<WishlistPlaceSearchHint>>,
    query: MutableState<String>,
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    device: MutableState<WishlistGeoPoint?>,
    unknownMessage: String,
    errorMessage: MutableState<String>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    anchor: WishlistAddAnchor,
    fromUser: Boolean,
) {
    setAnchor(anchorState, anchor)
    if (anchor == WishlistAddAnchor.VisitedPlaces) {
        // Invalidates in-flight searches so their results cannot repopulate the cleared lists.
        setSearchTicket(searchTicket, readSearchTicket(searchTicket) + 1)
        setSearching(searching, false)
        setSuggestionsPending(suggestionsPending, false)
        setCandidates(candidates, emptyList())
        setHints(hints, emptyList())
    } else if (readQuery(query).isNotBlank()) {
        runSearch(
            scope = scope,
            query = query,
            anchor = anchorState,
            searchTicket = searchTicket,
            searching = searching,
            suggestionsPending = suggestionsPending,
            candidates = candidates,
            hints = hints,
            model = model,
            device = device,
            unknownMessage = unknownMessage,
            errorMessage = errorMessage,
        )
    }
    // Nearby places load only for DeviceLocation with a known point and a blank query. Other
    // anchors bump the nearby ticket so pending loads are discarded. DeviceLocation without a
    // point, or with a query, leaves the nearby state as it is.
    val point = readDevicePoint(device)
    if (anchor == WishlistAddAnchor.DeviceLocation && point != null && readQuery(query).isBlank()) {
        loadNearby(scope, nearby, nearbyTicket, nearbyLoading, nearbyUnavailable, model, point, fromUser)
    } else if (anchor != WishlistAddAnchor.DeviceLocation) {
        setNearbyTicket(nearbyTicket, readNearbyTicket(nearbyTicket) + 1)
        setNearby(nearby, emptyList())
        setNearbyLoading(nearbyLoading, false)
        setNearbyUnavailable(nearbyUnavailable, false)
    }
}

private fun applyCoordinate(
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    locationUnavailable: String,
    resolving: MutableState<Boolean>,
    device: MutableState<WishlistGeoPoint?>,
    hasUserChosen: MutableState<Boolean>,
    anchor: MutableState<WishlistAddAnchor>,
    errorMessage: MutableState<String>,
    query: MutableState<String>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    granted: Boolean,
    fromUser: Boolean,
) {
    scope.launch {
        // Without permission, the coordinate lookup is skipped and no resolving indicator is
        // shown.
        setResolving(resolving, granted)
        val point = if (granted) model.deviceCoordinate() else null
        setResolving(resolving, false)
        if (point != null) {
            setDevicePoint(device, point)
        }
        // Until the user has chosen, the anchor follows whether a coordinate was found. After
        // that, only a user-initiated request moves it.
        if (!readHasUserChosen(hasUserChosen)) {
            setAnchor(anchor, wishlistInitialAddAnchor(point != null))
        } else if (fromUser) {
            setAnchor(
                anchor,
                if (point != null) {
                    WishlistAddAnchor.DeviceLocation
                } else {
                    wishlistAnchorAfterDeviceFailure()
                },
            )
        }
        // Only user-initiated requests report a missing location.
        if (fromUser && point == null) {
            setErrorMessage(errorMessage, locationUnavailable)
        }
        if (readAnchor(anchor) == WishlistAddAnchor.DeviceLocation && point != null && readQuery(query).isBlank()) {
            loadNearby(scope, nearby, nearbyTicket, nearbyLoading, nearbyUnavailable, model, point, fromUser)
        }
    }
}

// Handles the location permission dialog result; the pending coordinate request is consumed either way.
private fun onLocationPermissionResult(
    coordinateRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    fallbackMessage: String,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    address: MutableState<String>,
    locating: MutableState<Boolean>,
    locationMessage: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<WishlistPlaceError?>,
    refresh: MutableIntState,
    coordinateApplied: MutableState<Boolean>,
    canLocate: MutableState<Boolean>,
    grants: Map<String, Boolean>,
) {
    // Either a fine or a coarse grant is enough to locate. A missing map entry reads as null, so
    // comparing with true treats it as denied.
    val granted =
        grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    // The pending request is read before it is cleared, so it is consumed whether or not
    // permission was granted. A later permission result then cannot trigger a coordinate lookup
    // nobody asked for.
    val shouldLocate = coordinateRequested.value
    coordinateRequested.value = false
    applyCoordinate(
        scope,
        model,
        fallbackMessage,
        latitude,
        longitude,
        address,
        locating,
        locationMessage,
        message,
        error,
        refresh,
        coordinateApplied,
        canLocate,
        granted,
        shouldLocate,
    )
}

/**
 * Submits one place at a time. On success it calls onDone; on failure it fills either error or
 * message, unless a quota is reported.
 */
private fun submitPlace(
    model: WishlistDetailViewModel,
    submitting: MutableState<Boolean>,
    onDone: () -> Unit,
    error: MutableState<WishlistPlaceError?>,
    fallbackMessage: String,
    message: MutableState<String>,
    submission: WishlistPlaceSubmission,
) {
    // Guards against a double tap submitting the same place twice. The flag is set before addPlace
    // is called, so a second call returns immediately.
    if (submitting.value) return
    submitting.value = true
    model.addPlace(
        submission,
        {
            // The flag is reset before onDone, so the sheet is not left in a submitting state if
            // onDone does not dismiss it.
            submitting.value = false
            onDone()
        },
        raw@{ raw ->
            submitting.value = false
            // A quota in the view model state takes precedence: no inline error or message is set
            // for it. A place error comes next, and the raw text comes last.
            if (model.uiState.value.quota != null) return@raw
            model.uiState.value.placeError?.let {
                error.value = it
                return@raw
            }
            // An empty or whitespace-only failure text shows the localized fallback instead.
            message.value = raw.ifBlank { fallbackMessage }
        },
    )
}

/**
 * Ignores confirm actions while a submission is in flight.
 */
private fun confirmIfNotSubmitting(
    onConfirm: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    if (!submitting.value) onConfirm()
}

@Composable
private fun WishlistAddPlaceSheetContent(
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    fallbackMessage: String,
    suggestions: List<String>,
    canLocate: Boolean,
    locale: Locale,
    onDismiss: () -> Unit,
    locationClient: NearbyDeviceLocationClient,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    placeLabel: String,
    recentPlaces: List<String>,
    coordinateApplied: Boolean,
    submitting: MutableState<Boolean>,
    query: MutableState<String>,
    selectedSuggestion: MutableState<String?>,
    selectedTab: MutableIntState,
    customName: MutableState<String>,
    remark: MutableState<String>,
    address: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    locating: MutableState<Boolean>,
    locationMessage: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<WishlistPlaceError?>,
    coordinateRequested: MutableState<Boolean>,
    showCustom: MutableState<Boolean>,
    editingPlace: MutableState<String?>,
    deleting: MutableState<Boolean>,
    deleteTarget: MutableState<String?>,
    refresh: MutableIntState,
    nameError: MutableState<Boolean>,
    coordinateError: MutableState<Boolean>,
    addressError: MutableState<Boolean>,
    coordinateConfirmed: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = SysaTraColors.background,
    ) {
        // Only the status bar inset is applied here. The navigation bar inset goes on the list
        // below, so the header stays at the top while the last items clear the bottom bar.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled during submission, so the sheet cannot be dismissed while
                // addPlace is still pending.
                TextButton(
                    enabled = !submitting.value,
                    onClick = onDismiss,
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
                Text(
                    text = stringResource(R.string.wishlist_add_place),
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Passes this LazyListScope so addPlaceItems can emit the list rows directly.
                addPlaceItems(
                    suggestions,
                    recentPlaces,
                    coordinateApplied,
                    query,
                    selectedSuggestion,
                    selectedTab,
                    customName,
                    remark,
                    address,
                    latitude,
                    scope,
                    model,
                    fallbackMessage,
                    longitude,
                    locating,
                    locationMessage,
                    message,
                    error,
                    canLocate,
                    locale,
                    onDismiss,
                    submitting,
                    coordinateRequested,
                    locationClient,
                    permissionLauncher,
                    placeLabel,
                    showCustom,
                    editingPlace,
                    deleting,
                    deleteTarget,
                    refresh,
                    nameError,
                    coordinateError,
                    addressError,
                    coordinateConfirmed,
                    this,
                )
            }
        }
    }
}

// Shown when the typed city is not listed; lets the user report it once.
@Composable
private fun CityMissingMessage(
    model: WishlistDetailViewModel,
    reportFailedMessage: String,
    cityInput: MutableState<String>,
    reportedCity: MutableState<String>,
    reportPending: MutableState<Boolean>,
    reportMessage: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            text = stringResource(R.string.wishlist_add_city_missing, cityInput.value.trim()),
            color = SysaTraColors.textPrimary,
        )
        // The report button is replaced by the "reported" note only while the trimmed input equals
        // the last city reported successfully. Typing a different city brings the button back, so
        // each distinct name can be reported once.
        if (reportedCity.value == cityInput.value.trim()) {
            Text(
                text = stringResource(R.string.wishlist_add_city_reported),
                color = SysaTraColors.textTertiary,
                fontSize = 12.sp,
            )
        } else {
            // The button is disabled while a report is pending, which prevents duplicate requests.
            // On failure, reportedCity is left unchanged, so the button is enabled again and can
            // be retried.
            TextButton(
                onClick = {
                    val city = cityInput.value.trim()
                    reportPending.value = true
                    model.reportUnlistedCity(
                        city,
                        {
                            // The city is captured when the button is clicked, so it is the one
                            // recorded here. If the input was edited while the request ran, the
                            // new text still shows the button.
                            reportPending.value = false
                            reportedCity.value = city
                        },
                        { message ->
                            reportPending.value = false
                            // Fall back to the generic message when the error text is blank.
                            reportMessage.value = message.ifBlank { reportFailedMessage }
                        },
                    )
                },
                enabled = !reportPending.value,
            ) {
                Text(stringResource(R.string.wishlist_add_city_report))
            }
        }
    }
}

// Stable lazy-list key for city rows.
internal fun cityEntryKey(entry: WishlistCityEntry): Any = entry.qid

/**
 * This draws a label and a horizontally scrollable row of three anchor chips. Each chip is shown
 * as selected by comparing the shared anchor state with its own anchor value, so exactly one chip
 * appears selected.
 */
@Composable
private fun AddPlaceCityOptionsSection(
    client: NearbyDeviceLocationClient,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    cityName: String,
    cityQuery: String,
    anchor: MutableState<WishlistAddAnchor>,
    locating: MutableState<Boolean>,
    locationRequested: MutableState<Boolean>,
    permissionRequested: MutableState<Boolean>,
    coordinateStatus: MutableState<WishlistAddCoordinateStatus?>,
    nearbyCities: MutableState<List<WishlistCityEntry>>,
    radiusKm: MutableState<Int>,
    nearbyStatus: MutableState<WishlistAddLoadStatus?>,
    nearbyStep: MutableIntState,
    visitedCities: MutableState<List<WishlistCityEntry>>,
    visitedStatus: MutableState<WishlistAddLoadStatus?>,
    visitedStep: MutableIntState,
    nearbyRadius: MutableState<Int>,
    nearbyError: MutableState<String?>,
    visitedRadius: MutableState<Int>,
    visitedError: MutableState<String?>,
) {
    SectionLabel(title = stringResource(R.string.wishlist_add_anchor))
    Row(
        modifier =
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every chip sets locationRequested before acting, including this one when the permission
        // prompt is shown instead of a coordinate.
        AnchorChip(
            label = stringResource(R.string.wishlist_add_current_location),
            selected = anchor.value == WishlistAddAnchor.DeviceLocation,
            busy = locating.value,
            onClick = {
                locationRequested.value = true
                if (client.isLocationAuthorized()) {
                    // With permission already granted, the coordinate is applied directly with
                    // force and retry both set. Unlike the other chips, this path receives
                    // cityName rather than cityQuery.
                    applyCoordinate(
                        scope = scope,
                        model = model,
                        cityName = cityName,
                        locating = locating,
                        coordinateStatus = coordinateStatus,
                        locationRequested = locationRequested,
                        anchorState = anchor,
                        nearbyCities = nearbyCities,
                        radiusKm = radiusKm,
                        nearbyStatus = nearbyStatus,
                        nearbyStep = nearbyStep,
                        visitedCities = visitedCities,
                        visitedStatus = visitedStatus,
                        force = true,
                        retry = true,
                    )
                } else {
                    // This is set before launch so it is already true when the permission result
                    // comes back. Fine and coarse location are requested together, and the
                    // callback receives a map with one granted flag per permission.
                    permissionRequested.value = true
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            },
        )
        // The "Anywhere" and "Visited" chips share the same selectAnchor call with flag set to
        // false. They differ only in the anchor value, so a change to one call usually belongs in
        // both.
        AnchorChip(
            label = stringResource(R.string.wishlist_add_anywhere),
            selected = anchor.value == WishlistAddAnchor.Anywhere,
            onClick = {
                locationRequested.value = true
                selectAnchor(
                    anchorState = anchor,
                    nearbyRadius = nearbyRadius,
                    nearbyError = nearbyError,
                    visitedRadius = visitedRadius,
                    visitedError = visitedError,
                    visitedStep = visitedStep,
                    anchor = WishlistAddAnchor.Anywhere,
                    radiusKm = radiusKm,
                    nearbyStatus = nearbyStatus,
                    nearbyStep = nearbyStep,
                    nearbyCities = nearbyCities,
                    visitedCities = visitedCities,
                    visitedStatus = visitedStatus,
                    scope = scope,
                    model = model,
                    cityQuery = cityQuery,
                    coordinateStatus = coordinateStatus,
                    flag = false,
                )
            },
        )
        // Like "Anywhere", this resets nothing itself; clearing any state is left to selectAnchor.
        AnchorChip(
            label = stringResource(R.string.wishlist_add_visited),
            selected = anchor.value == WishlistAddAnchor.VisitedPlaces,
            onClick = {
                locationRequested.value = true
                selectAnchor(
                    anchorState = anchor,
                    nearbyRadius = nearbyRadius,
                    nearbyError = nearbyError,
                    visitedRadius = visitedRadius,
                    visitedError = visitedError,
                    visitedStep = visitedStep,
                    anchor = WishlistAddAnchor.VisitedPlaces,
                    radiusKm = radiusKm,
                    nearbyStatus = nearbyStatus,
                    nearbyStep = nearbyStep,
                    nearbyCities = nearbyCities,
                    visitedCities = visitedCities,
                    visitedStatus = visitedStatus,
                    scope = scope,
                    model = model,
                    cityQuery = cityQuery,
                    coordinateStatus = coordinateStatus,
                    flag = false,
                )
            },
        )
    }
}

/**
 * This adds two unkeyed items, the missing-city message and then the anchor chips. Both read the
 * same state holders, so a change made by one is seen by the other.
 */
private fun LazyListScope.addPlaceCityOptionsItems(
    client: NearbyDeviceLocationClient,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    cityName: String,
    cityQuery: String,
    reportFailedMessage: String,
    anchor: MutableState<WishlistAddAnchor>,
    locating: MutableState<Boolean>,
    locationRequested: MutableState<Boolean>,
    permissionRequested: MutableState<Boolean>,
    coordinateStatus: MutableState<WishlistAddCoordinateStatus?>,
    nearbyCities: MutableState<List<WishlistCityEntry>>,
    radiusKm: MutableState<Int>,
    nearbyStatus: MutableState<WishlistAddLoadStatus?>,
    nearbyStep: MutableIntState,
    visitedCities: MutableState<List<WishlistCityEntry>>,
    visitedStatus: MutableState<WishlistAddLoadStatus?>,
    visitedStep: MutableIntState,
    nearbyRadius: MutableState<Int>,
    nearbyError: MutableState<String?>,
    visitedRadius: MutableState<Int>,
    visitedError: MutableState<String?>,
    cityInput: MutableState<String>,
    reportedCity: MutableState<String>,
    reportMessage: MutableState<String?>,
    reportPending: MutableState<Boolean>,
) {
    // The missing-city message comes first, so the report action appears above the anchor choices.
    item {
        CityMissingMessage(
            model = model,
            reportFailedMessage = reportFailedMessage,
            cityInput = cityInput,
            reportedCity = reportedCity,
            reportPending = reportPending,
            reportMessage = reportMessage,
        )
    }

    item {
        AddPlaceCityOptionsSection(
            client = client,
            launcher = launcher,
            scope = scope,
            model = model,
            cityName = cityName,
            cityQuery = cityQuery,
            anchor = anchor,
            locating = locating,
            locationRequested = locationRequested,
            permissionRequested = permissionRequested,
            coordinateStatus = coordinateStatus,
            nearbyCities = nearbyCities,
            radiusKm = radiusKm,
            nearbyStatus = nearbyStatus,
            nearbyStep = nearbyStep,
            visitedCities = visitedCities,
            visitedStatus = visitedStatus,
            visitedStep = visitedStep,
            nearbyRadius = nearbyRadius,
            nearbyError = nearbyError,
            visitedRadius = visitedRadius,
            visitedError = visitedError,
        )
    }
}

@Composable
private fun RecentPlaceChip(
    label: String,
    handedOver: Boolean,
    onClick: () -> Unit
) {
    // Clip precedes background and clickable so both the fill and the press ripple keep the 8dp
    // corners; padding comes last so the whole padded chip takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.surfaceElevated)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            color = if (handedOver) SysaTraColors.textSecondary else SysaTraColors.textPrimary,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun AddKindChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier goes first and fillMaxWidth after it, so a row can pass a weight and
    // the centred label spans that share.
    Text(
        text = label,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (selected) {
                    // Same 16% primary tint as a selected AnchorChip, so both chip kinds look
                    // alike when chosen.
                    SysaTraColors.primary.copy(alpha = 0.16f)
                } else {
                    SysaTraColors.surface
                }
            )
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        color = if (selected) SysaTraColors.primary else SysaTraColors.textPrimary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun AnchorChip(
    label: String,
    selected: Boolean,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // While loading, the chip grows taller by the 16dp spinner plus its 4dp gap, not wider.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) SysaTraColors.primary.copy(alpha = 0.16f) else SysaTraColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Small spinner above the label while the anchor is being resolved
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .size(16.dp),
                strokeWidth = 2.dp,
                color = SysaTraColors.primary
            )
        }
        Text(
            text = label,
            color = if (selected) SysaTraColors.primary else SysaTraColors.textPrimary,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        color = SysaTraColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
    )
}

@Composable
internal fun ResultRow(
    title: String,
    subtitle: String?,
    editable: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = editable, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(title, color = SysaTraColors.textPrimary, fontSize = 16.sp)
        // A null or blank subtitle drops the second line entirely.
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun CenterProgress() {
    // The full-width Row centers the spinner horizontally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = SysaTraColors.primary)
    }
}

@Composable
internal fun nearbySubtitle(place: WishlistAddNearbyPlace): String {
    // first: whether the amount is in meters, second: the rounded amount
    val distance = wishlistDistanceAmount(place.distanceMeters)
    // The same rounded amount fills either the meters or the kilometers format.
    val distanceText = if (distance.first) {
        stringResource(R.string.wishlist_nearby_meters, distance.second)
    } else {
        stringResource(R.string.wishlist_nearby_kilometers, distance.second)
    }
    val address = place.address
    // A null or blank address leaves the distance text alone; otherwise the address comes first,
    // joined by a middle dot.
    return if (address.isNullOrBlank()) distanceText else "$address · $distanceText"
}

// Returns no name for the CN code or when the locale has no display name for it.
internal fun countryName(code: String, locale: Locale): String? {
    if (code.equals("CN", ignoreCase = true)) return null
    return Locale("", code).getDisplayCountry(locale).takeIf { it.isNotBlank() }
}

/** Progress of a list the sheet loads (nearby or visited cities). */
private enum class WishlistAddLoadStatus { Loading, Loaded, Failed }

/** Progress of resolving the device coordinate. */
private enum class WishlistAddCoordinateStatus { Resolving, Resolved, Unavailable }
