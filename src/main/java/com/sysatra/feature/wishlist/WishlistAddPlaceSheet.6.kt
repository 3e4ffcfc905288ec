package com.sysatra.feature.wishlist

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import kotlinx.coroutines.CoroutineScope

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
