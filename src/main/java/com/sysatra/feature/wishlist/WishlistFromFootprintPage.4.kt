package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.R

// Start and end date rows; tapping a row toggles its calendar open or closed.
@Composable
private fun WishlistFootprintDates(
    uiState: WishlistFromFootprintUiState,
    enabled: Boolean,
    accentColor: Long,
    model: WishlistFromFootprintViewModel,
    selectedField: MutableState<WishlistFootprintDateField?>,
) {
    Text(
        text = stringResource(R.string.wishlist_footprint_dates),
        color = SysaTraColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Tapping the already selected row sets the field to null, closing its calendar.
    WishlistFootprintDateRow(
        label = stringResource(R.string.wishlist_footprint_start),
        millis = uiState.startMillis,
        selected = selectedField.value == WishlistFootprintDateField.Start,
        enabled = enabled,
        accentColor = accentColor,
        onClick = { selectedField.value = if (selectedField.value == WishlistFootprintDateField.Start) null else WishlistFootprintDateField.Start },
    )
    // Only one calendar can be open, since a single state holds the selected field; choosing End
    // closes Start.
    if (selectedField.value == WishlistFootprintDateField.Start) {
        // Picking a date does not clear the selected field, so the calendar stays open after a
        // choice.
        WishlistFootprintCalendar(selectedMillis = uiState.startMillis, onDateSelected = { millis -> model.setStart(millis) })
    }
    WishlistFootprintDateRow(
        label = stringResource(R.string.wishlist_footprint_end),
        millis = uiState.endMillis,
        selected = selectedField.value == WishlistFootprintDateField.End,
        enabled = enabled,
        accentColor = accentColor,
        onClick = { selectedField.value = if (selectedField.value == WishlistFootprintDateField.End) null else WishlistFootprintDateField.End },
    )
    if (selectedField.value == WishlistFootprintDateField.End) {
        WishlistFootprintCalendar(selectedMillis = uiState.endMillis, onDateSelected = { millis -> model.setEnd(millis) })
    }
}

// Results column; records its layout coordinates and restarts pointer handling when the row ids change.
@Composable
private fun WishlistFootprintContent(
    uiState: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    coordinatesState: MutableState<LayoutCoordinates?>,
    enabled: Boolean,
    accentColor: Long,
    label: String,
) {
    // The pointer handler restarts only when the list of row ids changes, so it never works
    // against stale rows; edits that keep the same ids leave a gesture in progress running.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates -> coordinatesState.value = coordinates }
            .pointerInput(uiState.rows.map { it.id }, wishlistFootprintPointerInput(model)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Coordinates are null until the first layout pass reports them; writing them to state
        // then recomposes this call with the latest bounds.
        WishlistFootprintResults(
            uiState = uiState,
            model = model,
            coordinates = coordinatesState.value,
            enabled = enabled,
            accentColor = accentColor,
            label = label,
        )
    }
}
