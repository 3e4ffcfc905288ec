package com.sysatra.feature.wishlist

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.WishlistPlaceSubmission
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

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
