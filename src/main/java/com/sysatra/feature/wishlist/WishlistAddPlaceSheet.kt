package com.sysatra.feature.wishlist

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistAddKind
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import com.sysatra.feature.wishlist.domain.wishlistFilterBoundPlaces
import dagger.hilt.android.EntryPointAccessors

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
