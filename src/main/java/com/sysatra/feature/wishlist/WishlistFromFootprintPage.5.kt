package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistFootprintEmptyKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPresentation
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickPresentation

// Footprint results section: an optional status line, then the rows or the empty or loading state.
@Composable
private fun WishlistFootprintResults(
    state: WishlistFromFootprintUiState,
    model: WishlistFromFootprintViewModel,
    coordinates: LayoutCoordinates,
    showLabels: Boolean,
    tint: Long,
    label: String,
) {
    // Branch order sets priority and the first match wins, so at most one status line shows. The
    // awaiting flags are compared with == true, so null counts as not awaiting.
    val statusLine =
        when {
            // The partial-coverage and awaiting-cities lines appear only when there are footprints
            // or rows for them to qualify.
            state.partialIndexedCoverage && (state.hasAnyFootprints || state.rows.isNotEmpty()) ->
                stringResource(R.string.wishlist_footprint_partial_indexed)
            state.awaitingCities && (state.hasAnyFootprints || state.rows.isNotEmpty()) ->
                stringResource(R.string.wishlist_footprint_awaiting_cities)
            (state.awaitingGps == true) ->
                stringResource(R.string.wishlist_footprint_awaiting_gps)
            (state.awaitingPlaces == true) ->
                stringResource(R.string.wishlist_footprint_awaiting_gps)
            else -> null
        }
    // With no status, neither the text nor its spacer is emitted, so the results start at the top.
    statusLine?.let {
        Text(it, color = SysaTraColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
    }

    when (
        val presentation =
            wishlistFootprintPickPresentation(
                phase = state.phase,
                rowCount = state.rows.size,
                hasAnyFootprints = state.hasAnyFootprints,
                awaitingPlaces = state.awaitingPlaces,
                awaitingGps = state.awaitingGps,
                awaitingCities = state.awaitingCities,
            )
    ) {
        WishlistFootprintPickPresentation.Loading -> {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            Text(stringResource(R.string.wishlist_footprint_loading), color = SysaTraColors.textSecondary)
        }

        is WishlistFootprintPickPresentation.Empty -> {
            // The awaiting kinds are already covered by the status line above.
            if (presentation.kind != WishlistFootprintEmptyKind.AwaitingGps &&
                presentation.kind != WishlistFootprintEmptyKind.AwaitingPlaces
            ) {
                Text(
                    stringResource(
                        if (presentation.kind == WishlistFootprintEmptyKind.NoMatch) {
                            // NoMatch has its own text; every other non-awaiting kind uses the
                            // generic empty text.
                            R.string.wishlist_footprint_no_match
                        } else {
                            R.string.wishlist_footprint_empty
                        }
                    ),
                    color = SysaTraColors.textSecondary,
                )
            }
        }

        WishlistFootprintPickPresentation.Rows -> {
            // Selection is checked by row id, so rows sharing an id render as selected together.
            state.rows.forEachIndexed { index, row ->
                WishlistFootprintRow(
                    row = row,
                    selected = row.id in state.selected,
                    uris = state.uris,
                    tint = tint,
                    label = label,
                    coordinates = coordinates,
                    showLabels = showLabels,
                    model = model,
                )
                // Dividers go only between rows, never after the last one. For example, 3 rows
                // give 2 dividers and a single row gives none.
                if (index < state.rows.lastIndex) HorizontalDivider(color = SysaTraColors.border)
            }
        }
    }
}
