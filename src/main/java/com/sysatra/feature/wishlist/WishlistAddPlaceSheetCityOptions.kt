/*
 * Builds the full-screen body of the wishlist add-place sheet and its city-anchor options: a
 * header with cancel and title sits above a lazy list, whose items come from addPlaceItems and,
 * for the city part, from addPlaceCityOptionsItems. Every piece of screen state is a MutableState
 * or MutableIntState passed in by the caller, so these functions read and write shared holders
 * rather than owning any. Location reaches applyCoordinate by two routes: a chip calls it at once
 * when the client reports authorization, and onLocationPermissionResult calls it with the outcome
 * of a permission dialog. The other two anchor chips hand their choice to selectAnchor together
 * with the shared list, status, radius, step and error holders.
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

// Second version of the add-place sheet body (typed coordinates, anchor chips with nearby and
// visited city lists). WishlistAddPlaceSheet() draws its own body with dialogContent.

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
    // Either grant is enough, so a map such as {FINE=false, COARSE=true} yields true. A permission
    // missing from the map reads as null, which the == true comparison treats as not granted, so
    // an empty map gives false.
    val granted =
        grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    // The pending request has to be captured before the next line clears it; swapping the two
    // lines would always pass false as shouldLocate.
    val shouldLocate = coordinateRequested.value
    // Cleared whatever the dialog returned, so a denial does not leave the request pending for the
    // next result.
    coordinateRequested.value = false
    // The grant result and the captured request flag go last. The arguments are positional, so
    // their order must match the parameter order of applyCoordinate. canLocate and
    // coordinateApplied are passed as state holders rather than values, so the callee works on the
    // shared state.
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
 * Lays out a header row above a lazy list that fills the rest of the screen. It keeps no state of
 * its own and forwards the caller's holders to addPlaceItems. coordinateApplied and canLocate
 * arrive as plain Booleans read at composition time, while the rest stay MutableState so list
 * items can write back.
 */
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
    // Fills the whole screen with the theme background, so the sheet hides whatever lies behind
    // it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = SysaTraColors.background,
    ) {
        // Status-bar padding is applied here so the header clears the status bar. The
        // navigation-bar inset is applied separately to the list below, so neither inset is added
        // twice.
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
                // Disabled while a submission runs, so this button cannot dismiss the sheet
                // mid-submit.
                TextButton(
                    enabled = !submitting.value,
                    onClick = onDismiss,
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
                // weight(1f) gives the title all the width left after the cancel button. The text
                // stays start-aligned within that space rather than centred on the screen.
                Text(
                    text = stringResource(R.string.wishlist_add_place),
                    modifier = Modifier.weight(1f),
                    color = SysaTraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Takes the remaining height and pads for the navigation bar so the last items are not
            // hidden behind it. Items are spaced 4 dp apart.
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Passing this LazyListScope as the last argument makes addPlaceItems emit its
                // items into this list. All arguments are positional and not grouped by meaning
                // (scope, model and fallbackMessage sit between latitude and longitude), so
                // reordering either side can silently swap same-typed holders such as the
                // MutableState<String> fields.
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

/**
 * Draws the anchor label and a row of three chips for device location, anywhere and visited
 * places. A chip shows as selected when anchor.value equals its WishlistAddAnchor value, and every
 * click first sets locationRequested to true.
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
    // Horizontal scrolling keeps all three chips reachable when their labels are wider than the
    // screen. The scroll state is remembered, so the offset survives recomposition.
    Row(
        modifier =
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // busy mirrors locating, so this chip shows progress while a device coordinate is being
        // resolved.
        AnchorChip(
            label = stringResource(R.string.wishlist_add_current_location),
            selected = anchor.value == WishlistAddAnchor.DeviceLocation,
            busy = locating.value,
            onClick = {
                locationRequested.value = true
                if (client.isLocationAuthorized()) {
                    // When authorization is already held, no dialog is shown and the coordinate is
                    // requested at once, with both force and retry set to true.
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
                    // Set before the launch, so the flag is already true by the time a permission
                    // result can arrive.
                    permissionRequested.value = true
                    // Requests fine and coarse location together, so the user may grant only
                    // coarse; the callback receives a map of permission to grant.
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            },
        )
        // Passes WishlistAddAnchor.Anywhere to selectAnchor along with every list, status, radius,
        // step and error holder, so both the nearby and the visited state can be reached from one
        // call. flag is false here and also for the visited chip.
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
        // Same call as the anywhere chip except for the anchor value; keep the two argument sets
        // in step when changing either one.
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
 * Adds two items to the caller's lazy list. The function itself is not composable, so it only
 * declares items; the item lambdas capture the state holders and read them when the items compose.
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
    // The first item sits at the top of this block, so declaration order here fixes the on-screen
    // order.
    item {
        // Receives the failure text as an already resolved string, plus the input, reported-city,
        // pending and message holders it shares with the rest of the sheet.
        CityMissingMessage(
            model = model,
            reportFailedMessage = reportFailedMessage,
            cityInput = cityInput,
            reportedCity = reportedCity,
            reportPending = reportPending,
            reportMessage = reportMessage,
        )
    }

    // Declared second, so the anchor chips always appear below the missing-city message.
    item {
        // Forwards every holder the chips need, including the radius, step and error holders that
        // only the selectAnchor calls use. reportFailedMessage and the report holders stay with
        // the item above.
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

/** Progress of a list the sheet loads (nearby or visited cities). */
private enum class WishlistAddLoadStatus { Loading, Loaded, Failed }

/** Progress of resolving the device coordinate. */
private enum class WishlistAddCoordinateStatus { Resolving, Resolved, Unavailable }
