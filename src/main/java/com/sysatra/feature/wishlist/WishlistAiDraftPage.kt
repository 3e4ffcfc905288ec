/*
 * Builds the Compose screens for drafting a wishlist with AI from the user's footprints: a bar
 * that starts generation, a preview page for the draft, and helpers for stop rows, the swipe
 * background, the empty or failed state and failure text. The preview reads a
 * WishlistFromFootprintUiState and sends each edit back through WishlistFromFootprintViewModel
 * methods: title, intro, stop removal, route switch, category and regeneration. When the draft has
 * no stops it shows only the empty view; otherwise it shows form fields, a status line, a map, the
 * stop list, route and category controls and errors. Inputs are disabled while a draft is being
 * generated or saved, and a spinner covers the page only during generation.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.map.TiandituMap
import com.sysatra.feature.map.TiandituMarker
import com.sysatra.feature.map.TiandituPoint
import com.sysatra.feature.map.TiandituPolyline
import com.sysatra.feature.wishlist.domain.WishlistAiDraftFailure
import com.sysatra.feature.wishlist.domain.WishlistAiDraftStop
import com.sysatra.feature.wishlist.domain.WishlistAiDraftStopKind
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.wishlistAiDraftMapStops

/**
 * Full-width button that calls onGenerate, with a hint line under it. The enabled flag affects
 * only the button, so the hint always shows.
 */
@Composable
fun WishlistFootprintAiBar(
    enabled: Boolean,
    onGenerate: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(
            onClick = onGenerate,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The icon has no content description because the text beside it already labels the
            // button for accessibility services.
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null
            )
            Text(
                text = stringResource(R.string.wishlist_generate_ai_draft),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        Text(
            text = stringResource(R.string.wishlist_ai_bar_hint),
            color = SysaTraColors.textSecondary,
            fontSize = 11.sp
        )
    }
}

/**
 * Opt-in is needed for the experimental FlowRow used by the category chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WishlistAiDraftPreview(
    state: WishlistFromFootprintUiState,
    viewModel: WishlistFromFootprintViewModel,
    modifier: Modifier = Modifier
) {
    // With no stops the page returns early, so the title and intro fields, the map and the route
    // controls do not appear until a draft has at least one stop.
    if (state.draft.stops.isEmpty()) {
        WishlistAiDraftEmpty(
            generating = state.generatingDraft,
            failure = state.aiError,
            onRetry = viewModel::retryDraft,
            onApplyDraftBack = viewModel::applyDraftBack,
            modifier = modifier
        )
        return
    }

    val scrollState = rememberScrollState()
    // A single flag disables every input below. For example, with saving true and generatingDraft
    // false, the fields and buttons are disabled but no spinner overlay is drawn, because the
    // overlay checks only generatingDraft.
    val busy = state.generatingDraft || state.saving
    // Map stops are derived on each recomposition rather than remembered. The map is drawn only
    // when this list is non-empty, even if the draft itself has stops.
    val mapStops = wishlistAiDraftMapStops(state.draft.stops)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // imePadding comes before verticalScroll, so the on-screen keyboard shrinks the scroll
        // viewport and the text fields can still be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            WishlistLabeledField(
                label = stringResource(R.string.wishlist_edit_name_label),
                value = state.draft.title,
                onValueChange = viewModel::setDraftTitle,
                placeholder = stringResource(R.string.wishlist_edit_name_placeholder),
                singleLine = true,
                enabled = !busy
            )
            // The intro field uses the same string as both its label and its placeholder.
            WishlistLabeledField(
                label = stringResource(R.string.wishlist_footprint_intro),
                value = state.draft.intro,
                onValueChange = viewModel::setDraftIntro,
                placeholder = stringResource(R.string.wishlist_footprint_intro),
                singleLine = false,
                enabled = !busy
            )

            // A failure takes priority over staleness. With both aiError set and aiStale true,
            // only the failure text shows, in the error colour; with only aiStale, the stale
            // notice shows in the primary colour.
            val status = when {
                state.aiError != null -> wishlistAiDraftFailureText(state.aiError)
                state.aiStale -> stringResource(R.string.wishlist_ai_stale)
                else -> null
            }
            if (status != null) {
                Text(
                    text = status,
                    color = if (state.aiError == null) SysaTraColors.primary else SysaTraColors.error,
                    fontSize = 13.sp
                )
            }

            if (mapStops.isNotEmpty()) {
                // The points list gets every stop coordinate and, when the route is on, every
                // point of every leg, so it covers all geometry drawn on the map. Leg pairs are
                // passed in the same positional order as a stop's latitude and longitude.
                TiandituMap(
                    points = buildList {
                        mapStops.forEach { stop ->
                            add(TiandituPoint(stop.latitude, stop.longitude))
                        }
                        if (state.routeEnabled) {
                            state.routeLegs.forEach { leg ->
                                leg.points.forEach { point ->
                                    add(TiandituPoint(point.first, point.second))
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    markers = mapStops.map { stop ->
                        TiandituMarker(
                            id = stop.clusterId,
                            latitude = stop.latitude,
                            longitude = stop.longitude,
                            number = stop.ordinal,
                            diameter = 28.dp
                        )
                    },
                    polylines = if (state.routeEnabled) {
                        // One polyline per route leg. Dashed legs are drawn at 3 dp and solid legs
                        // at 4 dp, and with the route off no lines are passed at all.
                        state.routeLegs.map { leg ->
                            TiandituPolyline(
                                points = leg.points.map { point ->
                                    TiandituPoint(point.first, point.second)
                                },
                                dashed = leg.dashed,
                                width = if (leg.dashed) 3.dp else 4.dp
                            )
                        }
                    } else {
                        emptyList()
                    },
                    false
                )
            }

            // Marker numbers come from each map stop's ordinal and marker ids come from its
            // clusterId. The list rows below number themselves from their list position instead.
            Text(
                text = stringResource(R.string.wishlist_ai_stops_header),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.wishlist_ai_stops_hint),
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp
            )

            // Each row gets its list index. The remove callback captures that index on this
            // composition, so the view model removes by position in state.draft.stops.
            state.draft.stops.forEachIndexed { index, stop ->
                WishlistAiDraftStopRow(
                    index = index,
                    stop = stop,
                    enabled = !busy,
                    onRemove = { viewModel.removeDraftStop(index) }
                )
            }

            // The route switch row: the label column takes the remaining width through weight,
            // which pushes the Switch to the end.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = stringResource(R.string.wishlist_edit_route),
                        color = SysaTraColors.textPrimary,
                        fontSize = 16.sp
                    )
                    Text(
                        text = stringResource(R.string.wishlist_edit_route_hint),
                        color = SysaTraColors.textTertiary,
                        fontSize = 12.sp
                    )
                }
                Switch(
                    checked = state.routeEnabled,
                    onCheckedChange = viewModel::setRouteEnabled,
                    enabled = !busy
                )
            }

            Text(
                text = stringResource(R.string.wishlist_category),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per WishlistCategory entry. A chip is selected when its wire value
                // equals state.categoryWire, so at most one chip is highlighted, and none if the
                // stored wire matches no entry.
                WishlistCategory.entries.forEach { category ->
                    val selected = state.categoryWire == category.wire
                    // Modifier order matters here. Clip comes first so the background and border
                    // follow the pill shape, and padding comes after clickable so the padded area
                    // also responds to taps.
                    Text(
                        text = wishlistCategoryLabel(category),
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) SysaTraColors.primary else SysaTraColors.surface)
                            .border(
                                width = 1.dp,
                                color = if (selected) SysaTraColors.primary else SysaTraColors.border,
                                shape = RoundedCornerShape(50)
                            )
                            .clickable(enabled = !busy) { viewModel.setCategory(category.wire) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (selected) SysaTraColors.surface else SysaTraColors.textPrimary,
                        fontSize = 14.sp
                    )
                }
            }

            // Regeneration here calls requestAiDraft. The empty view's retry button calls
            // retryDraft instead.
            OutlinedButton(
                onClick = viewModel::requestAiDraft,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(
                    imageVector = Icons.Outlined.AutoAwesome,
                    contentDescription = null
                )
                Text(
                    text = stringResource(R.string.wishlist_ai_regenerate),
                    modifier = Modifier.padding(start = 8.dp)
                )
            }

            // Field validation errors and save errors can both show at once, below the controls.
            state.fieldError?.let { error ->
                Text(
                    text = wishlistDraftErrorText(error),
                    color = SysaTraColors.error
                )
            }
            state.saveError?.let { error ->
                Text(
                    text = wishlistAddPlaceFailureText(error).ifBlank {
                        // A blank failure text falls back to the generic unknown-error string, so
                        // a save error never renders as an empty line.
                        stringResource(R.string.wishlist_error_unknown)
                    },
                    color = SysaTraColors.error
                )
            }
        }

        // The spinner is a later child of the Box than the scrolling Column, so it draws on top,
        // centred in the Box rather than inside the scrolled content.
        if (state.generatingDraft) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}

/**
 * One draft stop as a swipe-to-remove row. It shows the 1-based position (index 0 shows "1"), the
 * name on one ellipsized line, a kind tag, and the blurb and address only when they are not blank.
 */
@Composable
private fun WishlistAiDraftStopRow(
    index: Int,
    stop: WishlistAiDraftStop,
    enabled: Boolean,
    onRemove: () -> Unit
) {
    // Only an end-to-start swipe removes the stop, and only while editing is allowed. The state
    // keeps its first callback, so the callback reads the latest enabled value through this.
    // Keyed on the stop, so the next stop moving into this row after a removal starts settled
    // instead of inheriting the dismissed state.
    val currentEnabled = rememberUpdatedState(enabled)
    val dismissState = key(stop) { rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart && currentEnabled.value) {
                // Removal is requested before the swipe is accepted. The parent list then drops
                // the stop and this row leaves composition.
                onRemove()
                true
            } else {
                // Returning false rejects the new value, so a start-to-end swipe, or any swipe
                // while disabled, settles back to rest instead of dismissing.
                false
            }
        }
    ) }
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { WishlistAiDraftDismissBackground(this) },
        enableDismissFromStartToEnd = false,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.background)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = (index + 1).toString(),
                    color = SysaTraColors.primary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 2.dp)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = stop.name,
                            color = SysaTraColors.textPrimary,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // Only the Footprint kind gets the footprint tag; every other kind is
                        // labelled as suggested.
                        Text(
                            text = stringResource(
                                if (stop.kind == WishlistAiDraftStopKind.Footprint) {
                                    R.string.wishlist_ai_stop_footprint
                                } else {
                                    R.string.wishlist_ai_stop_suggested
                                }
                            ),
                            color = SysaTraColors.textSecondary,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(SysaTraColors.surface)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                    // The null-or-blank check lets blurb be used as non-null text inside the
                    // branch. The address below follows the same pattern and is capped at two
                    // lines.
                    if (!stop.blurb.isNullOrBlank()) {
                        Text(
                            text = stop.blurb,
                            color = SysaTraColors.primary,
                            fontSize = 12.sp
                        )
                    }
                    if (!stop.address.isNullOrBlank()) {
                        Text(
                            text = stop.address,
                            color = SysaTraColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    )
}

/**
 * The red background shown behind a row during a swipe. The remove label is aligned to the end,
 * the side that an end-to-start swipe uncovers.
 */
@Composable
private fun WishlistAiDraftDismissBackground(scope: RowScope) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SysaTraColors.error)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = stringResource(R.string.wishlist_ai_remove),
            color = SysaTraColors.surface,
            fontSize = 13.sp
        )
    }
}

/**
 * Shown whenever the draft has no stops. While generating it shows a spinner and progress text;
 * otherwise it shows the failure title, a reason, a retry button and a button to apply the draft
 * back. This failure layout appears even when no failure is recorded.
 */
@Composable
private fun WishlistAiDraftEmpty(
    generating: Boolean,
    failure: WishlistAiDraftFailure?,
    onRetry: () -> Unit,
    onApplyDraftBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (generating) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.wishlist_ai_generating),
                color = SysaTraColors.textSecondary
            )
        } else {
            Text(
                text = stringResource(R.string.wishlist_ai_failed_title),
                color = SysaTraColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = wishlistAiDraftFailureText(failure ?: WishlistAiDraftFailure.Failed),
                color = SysaTraColors.textSecondary,
                fontSize = 14.sp
            )
            Button(onClick = onRetry) {
                Text(text = stringResource(R.string.wishlist_ai_retry))
            }
            TextButton(onClick = onApplyDraftBack) {
                Text(
                    text = stringResource(R.string.wishlist_ai_apply_draft_back),
                    color = SysaTraColors.primary
                )
            }
        }
    }
}

/**
 * Maps each of the three failure cases to its string. The when has no else branch, so a new
 * failure case will not compile until it gets a mapping here. It must be called from composition
 * because it uses stringResource.
 */
@Composable
fun wishlistAiDraftFailureText(failure: WishlistAiDraftFailure): String =
    when (failure) {
        WishlistAiDraftFailure.NoAnchors -> stringResource(R.string.wishlist_ai_no_anchors)
        WishlistAiDraftFailure.NoCandidates -> stringResource(R.string.wishlist_ai_no_candidates)
        WishlistAiDraftFailure.Failed -> stringResource(R.string.wishlist_ai_failed)
    }
