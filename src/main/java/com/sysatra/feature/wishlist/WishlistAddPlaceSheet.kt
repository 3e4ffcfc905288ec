/*
 * Shows a full-screen dialog for adding a place or a city to a wishlist, and runs the
 * device-location, nearby-place and keyword-search flows behind it. The entry composable remembers
 * every piece of state and hands the holders to plain top-level functions, which read and write
 * them from coroutines launched in the composition's scope. Location runs from a permission check
 * or request through applyCoordinate to loadNearby, keyword search runs through runSearch, and
 * anchor switches go through selectAnchor, which can trigger both. Nearby loading and search each
 * keep an integer ticket that every new request or reset bumps, so a coroutine that finishes after
 * a newer request discards its result. Picking a row goes through submitPlace, whose in-flight
 * flag disables the rows, the cancel button and dismissal until the view model reports back.
 */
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
import androidx.compose.foundation.lazy.items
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
import com.sysatra.feature.wishlist.domain.toSubmission
import com.sysatra.feature.wishlist.domain.wishlistAnchorAfterDeviceFailure
import com.sysatra.feature.wishlist.domain.wishlistBoundPlaceSubmission
import com.sysatra.feature.wishlist.domain.wishlistCitySubmission
import com.sysatra.feature.wishlist.domain.wishlistCitySubtitle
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
    // Looked up once, through the Hilt entry point on the application context. The same client
    // answers isLocationAuthorized both at start-up and when the current-location chip is tapped.
    val locationClient = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            WishlistLocationEntryPoint::class.java,
        ).locationClient()
    }
    // The kind starts from the view model's default, and afterwards only the two kind chips change
    // it. Switching kind keeps the query text.
    val kind = remember { mutableStateOf(viewModel.defaultAddKind()) }
    val query = remember { mutableStateOf("") }
    // The anchor starts at DeviceLocation before any coordinate is known. When the first fix
    // attempt ends, applyCoordinate replaces it with wishlistInitialAddAnchor, unless the user has
    // picked an anchor by then, as recorded in hasUserSelectedAnchor.
    val anchor = remember { mutableStateOf(WishlistAddAnchor.DeviceLocation) }
    val hasUserSelectedAnchor = remember { mutableStateOf(false) }
    // Holds the last coordinate obtained. It is only ever set to a non-null point, so once known
    // it stays for the sheet's life, and later taps on the current-location chip reuse it without
    // asking again.
    val device = remember { mutableStateOf<WishlistGeoPoint?>(null) }
    val resolvingDevice = remember { mutableStateOf(false) }
    val boundPlaces = remember { mutableStateOf(emptyList<WishlistBoundPlace>()) }
    val boundLoaded = remember { mutableStateOf(false) }
    // The nearby list, its loading and failure flags, and nearbyTicket. loadNearby bumps the
    // ticket before launching and compares it on return; selectAnchor bumps it to drop any request
    // still in flight when leaving DeviceLocation.
    val nearbyPlaces = remember { mutableStateOf(emptyList<WishlistAddNearbyPlace>()) }
    val nearbyLoading = remember { mutableStateOf(false) }
    val nearbyUnavailable = remember { mutableStateOf(false) }
    val nearbyTicket = remember { mutableIntStateOf(0) }
    // The search results, hints and flags, plus searchTicket, which follows the same ticket rule
    // as nearbyTicket. hasSearched is set when a search starts and cleared when the query goes
    // blank; together with empty results it decides whether the no-result row appears.
    val searchResults = remember { mutableStateOf(emptyList<WishlistAddPlaceCandidate>()) }
    val hintResults = remember { mutableStateOf(emptyList<WishlistPlaceSearchHint>()) }
    val searching = remember { mutableStateOf(false) }
    val hasSearched = remember { mutableStateOf(false) }
    val searchTicket = remember { mutableIntStateOf(0) }
    // Acts as the in-flight flag for submitPlace and reaches dialogContent as adding. While it is
    // true, dismissal requests are ignored and the cancel button and result rows are disabled.
    val dismissAfterConfirm = remember { mutableStateOf(false) }
    val searchFailed = remember { mutableStateOf(false) }
    val deviceErrorMessage = remember { mutableStateOf<String?>(null) }
    // There are two separate error channels. errorMessage holds plain text from search, location,
    // report or submit failures, while error holds a typed place error taken from the view model.
    // Each gets its own alert below.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<WishlistPlaceError?>(null) }
    // Set only when the user taps the current-location chip before permission is granted. This
    // lets the permission callback tell a user request apart from the automatic one made at
    // start-up.
    val permissionRequested = remember { mutableStateOf(false) }
    // These strings are resolved during composition so that coroutines and click callbacks, which
    // run outside composition, can use them.
    val unknownError = stringResource(R.string.wishlist_error_unknown)
    val locationUnavailableMessage = stringResource(R.string.wishlist_add_location_unavailable)
    // The first locale of the configuration, used both for the language check and for country
    // display names.
    val locale = LocalConfiguration.current.locales[0]
    // True unless the UI language is Chinese, Japanese or Korean.
    val nonCjkLocale = !setOf("zh", "ja", "ko").contains(locale.language)

    // Runs applyCoordinate as if permission were granted, so callers must check authorization
    // first. Whether the nearby list is reloaded follows fromUser.
    fun updatePickedDevice(fromUser: Boolean, force: Boolean) {
        applyCoordinate(
            scope = scope,
            model = viewModel,
            locationUnavailable = locationUnavailableMessage,
            resolving = resolvingDevice,
            device = device,
            hasUserChosen = hasUserSelectedAnchor,
            anchor = anchor,
            errorMessage = errorMessage,
            query = query,
            nearby = nearbyPlaces,
            nearbyTicket = nearbyTicket,
            nearbyLoading = nearbyLoading,
            nearbyUnavailable = nearbyUnavailable,
            granted = true,
            fromUser = fromUser,
        )
    }

    // Registered during composition, as the activity-result API requires. The callback only
    // forwards the grant map and the shared state to onPermissionResult, which decides whether the
    // outcome counts as a user request.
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

    // Runs once when the sheet enters composition. It loads bound places first, and boundLoaded
    // then ends the visited list's progress row. It then either resolves the location directly or
    // asks for permission. Because permissionRequested is still false here, a denial of this
    // automatic request shows no error message.
    LaunchedEffect(Unit) {
        boundPlaces.value = viewModel.boundPlaces()
        boundLoaded.value = true
        if (locationClient.isLocationAuthorized()) {
            // With permission already granted, the fix is treated as automatic and not forced.
            updatePickedDevice(fromUser = false, force = false)
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Keyed on the query, so it restarts on every edit but acts only when the text becomes blank.
    // Bumping searchTicket makes any search still running drop its result, and clearing the flags
    // and lists removes the progress row and the no-result row. Non-blank edits start no search.
    LaunchedEffect(query.value) {
        if (query.value.isBlank()) {
            searchTicket.intValue = searchTicket.intValue + 1
            searching.value = false
            hasSearched.value = false
            searchResults.value = emptyList()
            hintResults.value = emptyList()
        }
    }

    // Nearby places show only for the Place kind, anchored at a known device point, with an empty
    // query. For example, typing one letter hides the section, and clearing the field brings the
    // earlier list back, since the list is kept and not reloaded.
    val showPlaceSearchEmpty =
        kind.value == WishlistAddKind.Place &&
            anchor.value == WishlistAddAnchor.DeviceLocation &&
            device.value != null &&
            query.value.isBlank()
    // City matches are recomputed on every recomposition by calling searchCities directly in
    // composition, with no ticket. A blank query or the Place kind gives an empty list.
    val cityResults =
        if (kind.value == WishlistAddKind.City && query.value.isBlank().not()) {
            viewModel.searchCities(query.value)
        } else {
            emptyList()
        }
    // Visited places are filtered by the same query text, so typing narrows the visited list even
    // though no search runs for that anchor.
    val filteredBoundPlaces = wishlistFilterBoundPlaces(boundPlaces.value, query.value)

    // Back presses and other dismiss requests are ignored while a submission is in flight. Outside
    // taps never dismiss, because dismissOnClickOutside is false.
    fun dismissSheet() {
        confirmIfNotSubmitting(onDismiss, dismissAfterConfirm)
    }

    // With usePlatformDefaultWidth false, the dialog content can fill the screen width instead of
    // the platform's dialog width.
    Dialog(
        onDismissRequest = { dismissSheet() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The query-filtered bound places go in as the list to show, and the unfiltered holder
        // goes in as allBoundPlaces. dismissAfterConfirm becomes the adding flag.
        dialogContent(scope, viewModel, unknownError, cityResults, nonCjkLocale, locale, onDismiss, locationClient, permissionLauncher, locationUnavailableMessage, filteredBoundPlaces, showPlaceSearchEmpty, dismissAfterConfirm, kind, deviceErrorMessage, searchTicket, searching, hasSearched, searchResults, hintResults, query, anchor, device, errorMessage, searchFailed, error, resolvingDevice, hasUserSelectedAnchor, permissionRequested, nearbyPlaces, nearbyTicket, nearbyLoading, nearbyUnavailable, boundLoaded, boundPlaces)
    }

    // The typed error is read into a local so the alert shows a non-null value, as its toString
    // text. Dismissing clears the local holder and also calls the view model's clearError, since
    // submitPlace copies placeError from the view model state on failure.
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
    // Plain-text errors show in a second alert. Both alerts can be open at once if both holders
    // are set.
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

/**
 * Each one-line helper from here down to loadNearby reads or writes the value of a single state
 * holder and has no other effect.
 */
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

private fun readAnchor(state: MutableState<WishlistAddAnchor>): WishlistAddAnchor = state.value

private fun setAnchor(state: MutableState<WishlistAddAnchor>, value: WishlistAddAnchor) {
    state.value = value
}

private fun readHasUserChosen(state: MutableState<Boolean>): Boolean = state.value

private fun readDevicePoint(state: MutableState<WishlistGeoPoint?>): WishlistGeoPoint? = state.value

private fun setDevicePoint(state: MutableState<WishlistGeoPoint?>, value: WishlistGeoPoint) {
    state.value = value
}

private fun setResolving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchTicket(state: MutableIntState): Int = state.intValue

private fun setSearchTicket(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSuggestionsPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCandidates(state: MutableState<List<WishlistAddPlaceCandidate>>, value: List<WishlistAddPlaceCandidate>) {
    state.value = value
}

private fun setHints(state: MutableState<List<WishlistPlaceSearchHint>>, value: List<WishlistPlaceSearchHint>) {
    state.value = value
}

private fun readNearbyTicket(state: MutableIntState): Int = state.intValue

private fun setNearbyTicket(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setNearbyPlaces(state: MutableState<List<WishlistAddNearbyPlace>>, value: List<WishlistAddNearbyPlace>) {
    state.value = value
}

private fun setNearby(state: MutableState<List<WishlistAddNearbyPlace>>, value: List<WishlistAddNearbyPlace>) {
    state.value = value
}

private fun setErrorMessage(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * Fetches places around the point, unless a list is already loaded and force is false. For
 * example, an automatic fix after the list was filled keeps that list, while a user tap reloads
 * it. If call 3 is still running when call 4 bumps the ticket to 4, call 3's places, failure flag
 * and loading reset are all skipped, and only call 4 ends the spinner.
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
    if (!force && nearbyPlacesOf(nearby).isNotEmpty()) return
    val ticket = nearbyTicketOf(nearbyTicket) + 1
    setNearbyTicket(nearbyTicket, ticket)
    setNearbyLoading(nearbyLoading, true)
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
                // A failure keeps any list loaded earlier, but the unavailable text replaces it on
                // screen, because the list checks that flag before showing places.
                if (ticket == nearbyTicketOf(nearbyTicket)) setNearbyUnavailable(nearbyUnavailable, true)
            }
        if (ticket == nearbyTicketOf(nearbyTicket)) setNearbyLoading(nearbyLoading, false)
    }
}

/**
 * Runs a place keyword search for the current anchor. A blank keyword or the VisitedPlaces anchor
 * does nothing. Otherwise the function bumps the ticket, marks the search as running and clears
 * old candidates and hints before launching, so the list shows a progress row at once.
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
    errorMessage: MutableState<String?>,
) {
    val keyword = readQuery(query).trim()
    if (keyword.isEmpty()) {
        return
    }
    if (readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces) {
        return
    }
    val ticket = readSearchTicket(searchTicket) + 1
    setSearchTicket(searchTicket, ticket)
    setSearching(searching, true)
    setSuggestionsPending(suggestionsPending, true)
    setCandidates(candidates, emptyList())
    setHints(hints, emptyList())
    // The anchor is captured when the search starts. The coroutine still reads the live anchor to
    // check for VisitedPlaces, so a switch made while it waits discards the result.
    val selection = readAnchor(anchor)
    scope.launch {
        var resolved = selection
        var point = readDevicePoint(device)
        // With DeviceLocation but no fix yet, the search asks for one first. If none comes back,
        // this search uses wishlistAnchorAfterDeviceFailure, and that anchor is written only if
        // the user hasn't moved off DeviceLocation in the meantime. A fix that is found is stored
        // for later searches and nearby loading.
        if (resolved == WishlistAddAnchor.DeviceLocation && point == null) {
            val coordinate = model.deviceCoordinate()
            if (coordinate == null) {
                resolved = wishlistAnchorAfterDeviceFailure()
                if (readAnchor(anchor) == WishlistAddAnchor.DeviceLocation) {
                    setAnchor(anchor, resolved)
                }
            } else {
                point = coordinate
                setDevicePoint(device, coordinate)
            }
        }
        // While it waited for the fix, a newer search, a blanked query or a switch to
        // VisitedPlaces bumped the ticket. That newer owner now manages the searching flag, so
        // this search exits without touching it.
        if (ticket != readSearchTicket(searchTicket)) {
            return@launch
        }
        if (readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces) {
            setSearching(searching, false)
            return@launch
        }
        // Coordinates are sent only for a resolved DeviceLocation with a known point. For any
        // other anchor, including the fallback after a failed fix, both are null and only the
        // keyword is sent.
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
        // runCatching sends anything the search throws to the failure branch instead of letting it
        // escape the coroutine.
        runCatching {
            model.searchAddPlaces(
                query = keyword,
                latitude = lat,
                longitude = lng,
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
            // A stale failure is dropped silently. A current one shows the exception's message, or
            // the generic message when that is null or blank.
            setErrorMessage(errorMessage, e.message?.takeIf { it.isNotBlank() } ?: unknownMessage)
        }
        // Only the search that still owns the ticket ends the progress row. An older search
        // finishing late therefore cannot hide a newer one's spinner.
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
    errorMessage: MutableState<String?>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    anchor: WishlistAddAnchor,
    fromUser: Boolean,
) {
    // The anchor is written first, because runSearch reads it live and must search against the new
    // choice.
    setAnchor(anchorState, anchor)
    if (anchor == WishlistAddAnchor.VisitedPlaces) {
        // Switching to VisitedPlaces bumps the search ticket so any search in flight discards its
        // outcome. It also resets hasSearched so the no-result row cannot appear.
        setSearchTicket(searchTicket, readSearchTicket(searchTicket) + 1)
        setSearching(searching, false)
        setSuggestionsPending(suggestionsPending, false)
        setCandidates(candidates, emptyList())
        setHints(hints, emptyList())
    } else if (readQuery(query).isNotBlank()) {
        // Any other anchor with text in the field reruns the keyword search for the new anchor. A
        // blank field leaves the search state as it is.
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
    // DeviceLocation with a known point and a blank query loads nearby places, reloading even a
    // filled list when the user made the choice. Any other anchor cancels in-flight nearby loading
    // by bumping its ticket and empties the list. DeviceLocation without a point, or with text in
    // the field, leaves the nearby state untouched.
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

/**
 * Resolves the device location in a coroutine and decides the anchor from the outcome; granted
 * false skips the lookup and behaves like a failed fix. Before the user has picked an anchor,
 * wishlistInitialAddAnchor chooses one from whether a fix was found. After a user pick, only a
 * user-started call changes it: to DeviceLocation on success, or to the failure fallback
 * otherwise. An automatic call leaves the user's choice alone.
 */
private fun applyCoordinate(
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    locationUnavailable: String,
    resolving: MutableState<Boolean>,
    device: MutableState<WishlistGeoPoint?>,
    hasUserChosen: MutableState<Boolean>,
    anchor: MutableState<WishlistAddAnchor>,
    errorMessage: MutableState<String?>,
    query: MutableState<String>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    granted: Boolean,
    fromUser: Boolean,
) {
    scope.launch {
        // resolving drives the spinner on the current-location chip. It stays false when no lookup
        // is made.
        setResolving(resolving, granted)
        val point = if (granted) model.deviceCoordinate() else null
        setResolving(resolving, false)
        if (point != null) {
            setDevicePoint(device, point)
        }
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
        // Only user-started attempts report a missing fix. When the automatic start-up lookup
        // fails, it just picks the initial anchor and shows no message.
        if (fromUser && point == null) {
            setErrorMessage(errorMessage, locationUnavailable)
        }
        // Nearby places load only when the resulting anchor is DeviceLocation and the query is
        // blank, and a user-started call forces a reload. Text already in the field is not
        // searched again here.
        if (readAnchor(anchor) == WishlistAddAnchor.DeviceLocation && point != null && readQuery(query).isBlank()) {
            loadNearby(scope, nearby, nearbyTicket, nearbyLoading, nearbyUnavailable, model, point, fromUser)
        }
    }
}

/**
 * Adds the chosen entry through the view model, which reports back through one of two callbacks,
 * and the submitting flag blocks a second submission until either callback clears it. On success,
 * onDone runs; the sheet passes onDismiss. On failure, a non-null quota in the view model state
 * suppresses any message here. A typed placeError goes to the typed alert, and otherwise the raw
 * text, or fallbackMessage when it is blank, goes to the text alert.
 */
private fun submitPlace(
    model: WishlistDetailViewModel,
    submitting: MutableState<Boolean>,
    onDone: () -> Unit,
    error: MutableState<WishlistPlaceError?>,
    fallbackMessage: String,
    message: MutableState<String?>,
    submission: WishlistPlaceSubmission,
) {
    if (submitting.value) return
    submitting.value = true
    model.addPlace(
        submission,
        {
            submitting.value = false
            onDone()
        },
        raw@{ raw ->
            submitting.value = false
            if (model.uiState.value.quota != null) return@raw
            model.uiState.value.placeError?.let {
                error.value = it
                return@raw
            }
            message.value = raw.ifBlank { fallbackMessage }
        },
    )
}

/**
 * Runs onConfirm only when no submission is in flight.
 */
private fun confirmIfNotSubmitting(
    onConfirm: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    if (!submitting.value) onConfirm()
}

// Handles the location permission result; the pending user request is consumed either way.
private fun onPermissionResult(
    permissionRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    locationUnavailable: String,
    resolving: MutableState<Boolean>,
    device: MutableState<WishlistGeoPoint?>,
    hasUserChosen: MutableState<Boolean>,
    anchor: MutableState<WishlistAddAnchor>,
    errorMessage: MutableState<String?>,
    query: MutableState<String>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    grants: Map<String, Boolean>,
) {
    // Either a fine or a coarse grant is enough to locate.
    val granted =
        grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    // Only a request the user started reports a missing location.
    val fromUser = permissionRequested.value
    // Reset right away, so a later automatic permission result is not taken as a user request.
    permissionRequested.value = false
    applyCoordinate(
        scope,
        model,
        locationUnavailable,
        resolving,
        device,
        hasUserChosen,
        anchor,
        errorMessage,
        query,
        nearby,
        nearbyTicket,
        nearbyLoading,
        nearbyUnavailable,
        granted,
        fromUser,
    )
}

private fun clearError(model: WishlistDetailViewModel, error: MutableState<WishlistPlaceError?>) {
    error.value = null
    model.clearError()
}

/**
 * The text alert has no view model state behind it, so only the holder is cleared.
 */
private fun clearError(errorMessage: MutableState<String?>) {
    errorMessage.value = null
}

// Body of the add-place dialog: header, kind and anchor choices, the search field and the result
// list for the current kind and anchor.
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
private fun dialogContent(
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    unknownMessage: String,
    cityResults: List<WishlistCityEntry>,
    usesLatin: Boolean,
    locale: Locale,
    onDismiss: () -> Unit,
    locationClient: NearbyDeviceLocationClient,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationUnavailable: String,
    boundPlaces: List<WishlistBoundPlace>,
    showNearby: Boolean,
    adding: MutableState<Boolean>,
    kind: MutableState<WishlistAddKind>,
    deviceErrorMessage: MutableState<String?>,
    searchTicket: MutableIntState,
    searching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    hints: MutableState<List<WishlistPlaceSearchHint>>,
    query: MutableState<String>,
    anchor: MutableState<WishlistAddAnchor>,
    device: MutableState<WishlistGeoPoint?>,
    errorMessage: MutableState<String?>,
    searchFailed: MutableState<Boolean>,
    error: MutableState<WishlistPlaceError?>,
    resolving: MutableState<Boolean>,
    hasUserChosen: MutableState<Boolean>,
    permissionRequested: MutableState<Boolean>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    boundLoaded: MutableState<Boolean>,
    allBoundPlaces: MutableState<List<WishlistBoundPlace>>,
) {
    // The report state lives here rather than in CityMissingMessage so it survives that row
    // leaving the list. For example, after typing a listed city and then the unlisted one again,
    // the reported name still shows as reported.
    val reportedCity = remember { mutableStateOf("") }
    val reportPending = remember { mutableStateOf(false) }

    // Every anchor change in this body goes through selectAnchor, with hasSearched as the flag it
    // sets or resets.
    fun pickAnchor(next: WishlistAddAnchor, fromUser: Boolean) {
        selectAnchor(
            anchorState = anchor,
            searchTicket = searchTicket,
            searching = searching,
            suggestionsPending = hasSearched,
            candidates = candidates,
            hints = hints,
            query = query,
            scope = scope,
            model = model,
            device = device,
            unknownMessage = unknownMessage,
            errorMessage = errorMessage,
            nearby = nearby,
            nearbyTicket = nearbyTicket,
            nearbyLoading = nearbyLoading,
            nearbyUnavailable = nearbyUnavailable,
            anchor = next,
            fromUser = fromUser,
        )
    }

    // All rows submit through here, with onDismiss as the success action, so a successful add
    // closes the sheet.
    fun submit(submission: WishlistPlaceSubmission) {
        submitPlace(model, adding, onDismiss, error, unknownMessage, errorMessage, submission)
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled while a place is being added.
                TextButton(enabled = !adding.value, onClick = onDismiss) {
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
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The kind chips only switch the kind. The query, the anchor and any search
                // results stay, so switching back to Place shows the earlier results.
                AddKindChip(
                    label = stringResource(R.string.wishlist_add_kind_place),
                    selected = kindOf(kind) == WishlistAddKind.Place,
                    modifier = Modifier.weight(1f),
                ) { kind.value = WishlistAddKind.Place }
                AddKindChip(
                    label = stringResource(R.string.wishlist_add_kind_city),
                    selected = kindOf(kind) == WishlistAddKind.City,
                    modifier = Modifier.weight(1f),
                ) { kind.value = WishlistAddKind.City }
            }
            // Editing only updates the query. A place search waits for the keyboard's search
            // action, while city matches follow the text because cityResults is recomputed from
            // it.
            OutlinedTextField(
                value = queryOf(query),
                onValueChange = { query.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = {
                    Text(
                        stringResource(
                            if (kindOf(kind) == WishlistAddKind.City) {
                                R.string.wishlist_add_kind_hint_city
                            } else {
                                R.string.wishlist_add_kind_hint_place
                            },
                        ),
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        // City results follow the query as it is typed; only places are searched.
                        if (kindOf(kind) == WishlistAddKind.Place) {
                            runSearch(
                                scope = scope,
                                query = query,
                                anchor = anchor,
                                searchTicket = searchTicket,
                                searching = searching,
                                suggestionsPending = hasSearched,
                                candidates = candidates,
                                hints = hints,
                                model = model,
                                device = device,
                                unknownMessage = unknownMessage,
                                errorMessage = errorMessage,
                            )
                        }
                    },
                ),
            )
            // Anchor chips appear only for the Place kind. For City, the anchor is kept but the
            // list ignores it.
            if (kindOf(kind) == WishlistAddKind.Place) {
                SectionLabel(stringResource(R.string.wishlist_add_anchor))
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // If a point is already known, the chip switches straight to DeviceLocation.
                    // Otherwise, with permission granted, it makes a user-started fix. Without
                    // permission, it marks the request as the user's before the system prompt
                    // opens.
                    AnchorChip(
                        label = stringResource(R.string.wishlist_add_current_location),
                        selected = anchorOf(anchor) == WishlistAddAnchor.DeviceLocation,
                        loading = resolving.value,
                    ) {
                        // Marked before any branch, so later automatic location results can't
                        // override this choice.
                        hasUserChosen.value = true
                        when {
                            device.value != null -> pickAnchor(WishlistAddAnchor.DeviceLocation, fromUser = true)
                            // This path sets the anchor inside applyCoordinate rather than
                            // selectAnchor, so text already in the field is not searched again.
                            locationClient.isLocationAuthorized() -> applyCoordinate(
                                scope,
                                model,
                                locationUnavailable,
                                resolving,
                                device,
                                hasUserChosen,
                                anchor,
                                errorMessage,
                                query,
                                nearby,
                                nearbyTicket,
                                nearbyLoading,
                                nearbyUnavailable,
                                granted = true,
                                fromUser = true,
                            )
                            else -> {
                                permissionRequested.value = true
                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            }
                        }
                    }
                    AnchorChip(
                        label = stringResource(R.string.wishlist_add_anywhere),
                        selected = anchorOf(anchor) == WishlistAddAnchor.Anywhere,
                    ) {
                        // Marked as the user's choice so a late location result won't change it.
                        // Leaving DeviceLocation empties the nearby list.
                        hasUserChosen.value = true
                        pickAnchor(WishlistAddAnchor.Anywhere, fromUser = true)
                    }
                    AnchorChip(
                        label = stringResource(R.string.wishlist_add_visited),
                        selected = anchorOf(anchor) == WishlistAddAnchor.VisitedPlaces,
                    ) {
                        hasUserChosen.value = true
                        pickAnchor(WishlistAddAnchor.VisitedPlaces, fromUser = true)
                    }
                }
            }
            // The list shows one of three bodies: city matches for City, bound places for the
            // VisitedPlaces anchor, or nearby places plus search results otherwise.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
            ) {
                if (kindOf(kind) == WishlistAddKind.City) {
                    if (queryOf(query).isNotBlank()) {
                        item { SectionLabel(stringResource(R.string.wishlist_add_kind_city)) }
                        // Rows are keyed by qid through cityEntryKey, and LazyColumn requires each
                        // key to be unique within the list.
                        items(cityResults, key = ::cityEntryKey) { entry ->
                            ResultRow(
                                title = entry.name,
                                subtitle = wishlistCitySubtitle(
                                    entry,
                                    usesLatin,
                                    countryName(entry.countryCode, locale),
                                    model.latinNameCollides(entry),
                                ),
                                editable = !adding.value,
                                onClick = { submit(wishlistCitySubmission(entry)) },
                            )
                        }
                        // CityMissingMessage appears only for a non-blank query that has no
                        // matches.
                        if (cityResults.isEmpty()) {
                            item {
                                CityMissingMessage(
                                    model = model,
                                    reportFailedMessage = unknownMessage,
                                    cityInput = query,
                                    reportedCity = reportedCity,
                                    reportPending = reportPending,
                                    reportMessage = errorMessage,
                                )
                            }
                        }
                    }
                } else if (anchorOf(anchor) == WishlistAddAnchor.VisitedPlaces) {
                    // Until bound places have loaded, an empty list is not shown as "no result".
                    if (!boundLoaded.value) {
                        item { CenterProgress() }
                    } else if (boundPlaces.isEmpty()) {
                        item { NoResultText() }
                    } else {
                        // Bound places have no key, so their rows are tracked by position.
                        items(boundPlaces) { place ->
                            ResultRow(
                                title = place.displayName,
                                subtitle = null,
                                editable = !adding.value,
                                onClick = { submit(wishlistBoundPlaceSubmission(place)) },
                            )
                        }
                    }
                } else {
                    // showNearby already requires the Place kind, DeviceLocation, a known point
                    // and a blank query.
                    if (showNearby) {
                        item { SectionLabel(stringResource(R.string.wishlist_add_nearby)) }
                        // Loading takes precedence over the unavailable flag, and that flag takes
                        // precedence over any list loaded earlier.
                        if (isNearbyLoading(nearbyLoading)) {
                            item { CenterProgress() }
                        } else if (nearbyUnavailable.value) {
                            item {
                                Text(
                                    stringResource(R.string.wishlist_add_nearby_unavailable),
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = SysaTraColors.textTertiary,
                                    fontSize = 12.sp,
                                )
                            }
                        } else {
                            items(nearbyPlacesOf(nearby)) { place ->
                                ResultRow(
                                    title = place.name,
                                    subtitle = nearbySubtitle(place),
                                    editable = !adding.value,
                                    onClick = { submit(place.identified.toSubmission()) },
                                )
                            }
                        }
                    }
                    // While a search runs, only the progress row shows, since hints and candidates
                    // were cleared when it started.
                    if (isSearching(searching)) {
                        item { CenterProgress() }
                    } else {
                        // Hints come first, under their own label. Picking one replaces the query
                        // and reruns the search anchored on Anywhere, and because the anchor is no
                        // longer DeviceLocation, the nearby list is dropped.
                        if (hints.value.isNotEmpty()) {
                            item { SectionLabel(stringResource(R.string.wishlist_add_national_road)) }
                            items(hints.value) { hint ->
                                ResultRow(
                                    title = hint.title,
                                    subtitle = hint.subtitle,
                                    editable = !adding.value,
                                    onClick = {
                                        // The hint's query is in place before the search reruns
                                        // for the Anywhere anchor.
                                        query.value = hint.query
                                        hasUserChosen.value = true
                                        pickAnchor(WishlistAddAnchor.Anywhere, fromUser = false)
                                    },
                                )
                            }
                        }
                        // Candidates have no key and keep the order the view model returned them
                        // in.
                        items(candidates.value) { candidate ->
                            ResultRow(
                                title = candidate.name,
                                subtitle = candidate.address,
                                editable = !adding.value,
                                onClick = { submit(candidate.toSubmission()) },
                            )
                        }
                        // The no-result row needs a search to have started for this text.
                        // hasSearched is reset whenever the field goes blank, so an untouched
                        // field never shows it.
                        if (hasSearched.value && queryOf(query).isNotBlank() &&
                            candidates.value.isEmpty() && hints.value.isEmpty()
                        ) {
                            item { NoResultText() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared empty-state text for the visited list and for a finished search with no results.
 */
@Composable
private fun NoResultText() {
    Text(
        stringResource(R.string.wishlist_add_no_result),
        modifier = Modifier.padding(16.dp),
        color = SysaTraColors.textSecondary,
    )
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
    // The comparison uses the trimmed input. For example, reporting " Lund " stores "Lund", after
    // which both "Lund" and "Lund " show the reported text instead of the button.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            text = stringResource(R.string.wishlist_add_city_missing, cityInput.value.trim()),
            color = SysaTraColors.textPrimary,
        )
        if (reportedCity.value == cityInput.value.trim()) {
            Text(
                text = stringResource(R.string.wishlist_add_city_reported),
                color = SysaTraColors.textTertiary,
                fontSize = 12.sp,
            )
        } else {
            // The button is disabled while a report is pending. On success, the reported name is
            // stored; on failure, the text goes to the shared text alert.
            TextButton(
                onClick = {
                    val city = cityInput.value.trim()
                    reportPending.value = true
                    model.reportUnlistedCity(
                        city,
                        {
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
 * A compact rounded chip with a single-line label; handedOver only changes the label to the
 * secondary text colour.
 */
@Composable
private fun RecentPlaceChip(
    label: String,
    handedOver: Boolean,
    onClick: () -> Unit
) {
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

/**
 * A full-width chip for the kind choice. The selected one gets a background tinted with the
 * primary colour at 16% alpha and a semibold label.
 */
@Composable
private fun AddKindChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Text(
        text = label,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (selected) {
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

/**
 * Uses the same 16% primary tint as AddKindChip for the selected state, with a single-line label.
 * The loading spinner adds height to the chip while it shows.
 */
@Composable
private fun AnchorChip(
    label: String,
    selected: Boolean,
    loading: Boolean = false,
    onClick: () -> Unit
) {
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

/**
 * A section header with extra top padding to separate groups in the list.
 */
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

/**
 * A row with a title and an optional one-line subtitle; a null or blank subtitle is left out.
 * Passing editable as false disables the click, which is how rows lock while an add is in flight.
 */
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

/**
 * A centred spinner, used as a list item for every loading state in the sheet.
 */
@Composable
internal fun CenterProgress() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = SysaTraColors.primary)
    }
}

/**
 * Gets the distance amount from wishlistDistanceAmount and picks the meters or kilometers string
 * from its flag. If an address is present, it comes first, joined by a middle dot, for example
 * "Main St · " followed by the meters text. A null or blank address gives the distance alone.
 */
@Composable
internal fun nearbySubtitle(place: WishlistAddNearbyPlace): String {
    // first: whether the amount is in meters, second: the rounded amount
    val distance = wishlistDistanceAmount(place.distanceMeters.toDouble())
    val distanceText = if (distance.first) {
        stringResource(R.string.wishlist_nearby_meters, distance.second)
    } else {
        stringResource(R.string.wishlist_nearby_kilometers, distance.second)
    }
    val address = place.address
    return if (address.isNullOrBlank()) distanceText else "$address · $distanceText"
}

// Returns no name for the CN code or when the locale has no display name for it.
internal fun countryName(code: String, locale: Locale): String? {
    if (code.equals("CN", ignoreCase = true)) return null
    // A locale built from only a country code gives that country's name in the UI locale. Java
    // returns the code itself when it has no localized name, and that result is kept. Only a blank
    // result, such as the one for an empty code, becomes null.
    return Locale("", code).getDisplayCountry(locale).takeIf { it.isNotBlank() }
}

