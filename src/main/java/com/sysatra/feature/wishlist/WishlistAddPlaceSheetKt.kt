/*
 * Builds the rows of a sheet that adds a city or a place to a wishlist. Every piece of sheet state
 * lives in MutableState holders owned by the caller. On each composition the function reads the
 * kind, anchor, query and loading flags and emits only the sections they select: the header and
 * search bar always, then city results, the anchor chooser, visited places, nearby places, search
 * hints and place candidates. A row click clears resolvedPlace, showMapSheet and showSaveDialog,
 * hands the choice to a save request on the view model, and then calls onAdded. Searches run in
 * scope, write placeCandidates when the suspend call returns, and only then set placeSearching
 * back to false, which recomposes the list with the results.
 */
package com.sysatra.feature.wishlist

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistAddKind
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fills the add-place sheet list: the kind header and search field, then the city, visited,
// nearby, search-hint and candidate sections that apply to the current kind and anchor.
internal fun LazyListScope.addPlaceSheetItems(
    targets: List<WishlistCityEntry>,
    boundPlaces: List<WishlistBoundPlace>,
    showNearby: Boolean,
    kind: MutableState<WishlistAddKind>,
    city: MutableState<String?>,
    citySelectedCategoryIndex: MutableIntState,
    placeSearching: MutableState<Boolean>,
    placeResolving: MutableState<Boolean>,
    placeCandidates: MutableState<List<WishlistAddPlaceCandidate>>,
    placeHints: MutableState<List<WishlistPlaceSearchHint>>,
    scope: CoroutineScope,
    viewModel: WishlistDetailViewModel,
    listId: String,
    cityQuery: MutableState<String>,
    anchor: MutableState<WishlistAddAnchor>,
    resolvingPlaceId: MutableState<String?>,
    resolvedPlace: MutableState<WishlistAddPlaceCandidate?>,
    citySearchMessage: MutableState<String?>,
    compact: Boolean,
    locale: Locale,
    onAdded: () -> Unit,
    showSaveDialog: MutableState<WishlistCityEntry?>,
    showMapSheet: MutableState<ResolvedWishlistPlaceAnchor?>,
    deviceLocationClient: NearbyDeviceLocationClient,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    visitedTitle: String,
    placeId: MutableState<String?>,
    placeName: MutableState<String?>,
    placeLoading: MutableState<Boolean>,
    nearbyPlaces: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyLoadedMeters: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyPlaceExhausted: MutableState<Boolean>,
    visitedLoaded: MutableState<Boolean>,
    boundMessage: MutableState<String?>,
) {
    // Switching kind resets city, the category index, both search flags, candidates and hints, so
    // results gathered for one kind never show under the other.
    item {
        WishlistAddCardHeader(
            selectedKind = kindOf(kind),
            disabledKind = when {
                // City is passed as the disabled kind while a place search or resolve is in
                // progress, and null otherwise.
                isSearching(placeSearching) || isResolving(placeResolving) -> WishlistAddKind.City
                else -> null
            },
            onKindSelected = { selected ->
                kind.value = selected
                city.value = null
                citySelectedCategoryIndex.intValue = 0
                placeSearching.value = false
                placeResolving.value = false
                placeCandidates.value = emptyList()
                placeHints.value = emptyList()
            },
        )
    }

    item {
        // Any edit to the query drops resolvingPlaceId and resolvedPlace, so a resolution made for
        // the old text is not kept against the new one.
        PlaceSearchBar(
            query = queryOf(cityQuery),
            onQueryChange = { query ->
                cityQuery.value = query
                resolvingPlaceId.value = null
                resolvedPlace.value = null
            },
            placeholder = LocalWishlistStrings.current.placeSearchPrompt,
            onSearch = {
                if (kindOf(kind) == WishlistAddKind.Place && anchorOf(anchor) != WishlistAddAnchor.VisitedPlaces) {
                    // Submitting searches only in Place kind with an anchor other than
                    // VisitedPlaces. In City kind the query feeds the city results section
                    // instead. Hints and candidates are cleared before placeSearching turns true,
                    // so the candidates section shows a spinner rather than stale rows.
                    citySelectedCategoryIndex.intValue = 0
                    placeHints.value = emptyList()
                    placeCandidates.value = emptyList()
                    placeResolving.value = false
                    placeSearching.value = true
                    scope.launch {
                        // This call passes only the list id and the query text. The hint path
                        // below also passes the anchor and placeName.
                        placeCandidates.value = viewModel.searchPlaceCandidates(listId, queryOf(cityQuery))
                        placeSearching.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }

    // 도시 키워드 검색 결과
    if (kindOf(kind) == WishlistAddKind.City && queryOf(cityQuery).isNotBlank()) {
        // The city results header appears only when the kind is City and the query is not blank. A
        // blank query shows no city section at all.
        item {
            androidx.compose.material3.Text(
                text = LocalWishlistStrings.current.citySearchResultsHeader,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 8.dp),
            )
        }
        // With no matching targets, WishlistCityExpandedEmpty takes over. It gets the query, city,
        // message and resolvedPlace holders so it can read and update them itself.
        if (targets.isEmpty()) {
            item {
                WishlistCityExpandedEmpty(
                    viewModel = viewModel,
                    listId = listId,
                    cityQuery = cityQuery,
                    selectedPlaceName = city,
                    message = citySearchMessage,
                    resolvedPlace = resolvedPlace,
                )
            }
        } else {
            // Rows are keyed by target id. Lazy list keys must be unique, so targets must not
            // repeat an id. A click requests a city save and then closes through onAdded.
            items(targets, key = { it.id }) { target ->
                WishlistAddTargetRow(
                    target = target,
                    locale = locale,
                    onClick = {
                        resolvedPlace.value = null
                        showMapSheet.value = null
                        showSaveDialog.value = null
                        viewModel.requestLocationSaveForCity(listId, target)
                        onAdded()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .wishlistHorizontalPadding(compact, horizontal = 20.dp)
                        .padding(top = 4.dp),
                )
            }
        }
    }

    // place 모드 — 현재 위치 주변 + 방문 여부
    if (kindOf(kind) == WishlistAddKind.Place) {
        // The anchor card appears only in Place kind, and CurrentLocation is filtered out of the
        // anchors offered.
        item {
            val strings = LocalWishlistStrings.current
            // The anchor is locked while placeLoading is true, or while a visited place is still
            // resolving under the VisitedPlaces anchor. Choosing an anchor wipes the place id and
            // name, the query, the search state and the nearby paging state, with
            // nearbyLoadedMeters back to 0, so the new anchor starts empty. A resolved one-map
            // place sets only the anchor, id and name, and leaves existing candidates in place.
            WishlistCardAnchor(
                scope = scope,
                viewModel = viewModel,
                listId = listId,
                deviceLocationClient = deviceLocationClient,
                locationPermissionLauncher = locationPermissionLauncher,
                anchor = anchor,
                resolvingPlaceId = resolvingPlaceId,
                resolvedPlace = resolvedPlace,
                availableAnchors = WishlistAddAnchor.entries.filter { it != WishlistAddAnchor.CurrentLocation },
                anchorChipLabel = when (anchorOf(anchor)) {
                    // For OneMapPlace the chip shows the resolved place name, falling back to the
                    // search prompt until one is set.
                    WishlistAddAnchor.OneMapPlace -> placeName.value ?: strings.placeSearchPrompt
                    WishlistAddAnchor.VisitedPlaces -> visitedTitle
                    else -> strings.placeSearchPrompt
                },
                anchorLocked = placeLoading.value ||
                    (anchorOf(anchor) == WishlistAddAnchor.VisitedPlaces && resolvingPlaceId.value != null),
                onAnchorSelected = { nextAnchor ->
                    anchor.value = nextAnchor
                    placeId.value = null
                    placeName.value = null
                    cityQuery.value = ""
                    citySelectedCategoryIndex.intValue = 0
                    placeSearching.value = false
                    placeResolving.value = false
                    placeCandidates.value = emptyList()
                    placeHints.value = emptyList()
                    nearbyPlaces.value = emptyList()
                    nearbyLoadedMeters.intValue = 0
                    nearbyLoading.value = false
                    nearbyPlaceExhausted.value = false
                },
                onOneMapPlaceResolved = { resolved ->
                    anchor.value = WishlistAddAnchor.OneMapPlace
                    placeId.value = resolved.placeId
                    placeName.value = resolved.placeDisplayName
                },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }

    // 연결된 장소 부분
    if (kindOf(kind) == WishlistAddKind.Place && anchorOf(anchor) == WishlistAddAnchor.VisitedPlaces) {
        // The visited section shows a spinner until visitedLoaded is true. After that it shows
        // either an empty state, using boundMessage when present and the placeholder otherwise, or
        // one row per bound place.
        if (!isVisitedLoaded(visitedLoaded)) {
            item {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                )
            }
        } else if (boundPlaces.isEmpty()) {
            item {
                WishlistAddSheetEmptyState(
                    message = boundMessage.value ?: LocalWishlistStrings.current.boundPlacesPlaceholder,
                    modifier = Modifier.padding(horizontal = 20.dp).padding(top = 8.dp),
                )
            }
        } else {
            // Rows are keyed by placeId. Each target carries only the id and display name, and a
            // click requests a save for an already visited place, using those same two values.
            items(boundPlaces, key = { it.placeId }) { bound ->
                WishlistAddTargetRow(
                    target = WishlistAddTarget(id = bound.placeId, name = bound.placeDisplayName),
                    onClick = {
                        resolvedPlace.value = null
                        showMapSheet.value = null
                        showSaveDialog.value = null
                        viewModel.requestLocationSaveForAlreadyVisited(
                            listId = listId,
                            placeId = bound.placeId,
                            placeName = bound.placeDisplayName,
                        )
                        onAdded()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 4.dp),
                )
            }
        }
    }

    // 현재 위치 주변 장소들
    if (showNearby) {
        // This section is gated only by showNearby, not by kind or anchor.
        item {
            androidx.compose.material3.Text(
                LocalWishlistStrings.current.wishlistNearbyPopularPlacesHeader,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 8.dp),
            )
        }
        // While nearby places load, one spinner replaces the whole list rather than appearing
        // below rows already shown.
        if (isNearbyLoading(nearbyLoading)) {
            item {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                )
            }
        } else {
            // The key joins placeId and name with a bar: id p1 with name Cafe gives "p1|Cafe". Two
            // entries that share an id but differ in name therefore stay distinct keys.
            items(nearbyPlacesOf(nearbyPlaces), key = { "${it.placeId}|${it.name}" }) { place ->
                val target = place.toAddTarget()
                // On click, the same converted target is turned back into a candidate tagged with
                // the Nearby source before the save request.
                WishlistAddTargetRow(
                    target = target,
                    trailingText = null,
                    onClick = {
                        resolvedPlace.value = null
                        showMapSheet.value = null
                        showSaveDialog.value = null
                        viewModel.requestLocationSaveForCandidate(
                            listId = listId,
                            candidate = target.toPlaceCandidate(WishlistAddPlaceSource.Nearby),
                        )
                        onAdded()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 4.dp),
                )
            }
        }
        // The exhausted message needs both the exhausted flag and a finished load. During a load,
        // only the spinner shows.
        if (isNearbyExhausted(nearbyPlaceExhausted) && !isNearbyLoading(nearbyLoading)) {
            item {
                androidx.compose.material3.Text(
                    LocalWishlistStrings.current.wishlistNearbyExhaustedMessage,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 20.dp).padding(top = 4.dp),
                )
            }
        }
    }

    // 추천 장소
    if (kindOf(kind) == WishlistAddKind.Place && anchorOf(anchor) != WishlistAddAnchor.VisitedPlaces && !isSearching(placeSearching) && searchHintsOf(placeHints).isNotEmpty()) {
        // Hints show in Place kind under a non-visited anchor, when no search is running and hints
        // exist. Starting any search clears hints, so the list disappears as soon as a search
        // begins.
        item {
            androidx.compose.material3.Text(
                LocalWishlistStrings.current.wishlistSearchHintsHeader,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 12.dp),
            )
        }
        // Hints are keyed by their text. A click copies the hint into the query and clears
        // candidates, resolution, the save dialog and the nearby paging state before searching.
        // Nearby rows therefore do not linger beside the new results.
        items(searchHintsOf(placeHints), key = { it.hint }) { hint ->
            WishlistAddHintRow(
                hint = hint,
                onClick = {
                    cityQuery.value = hint.hint
                    citySelectedCategoryIndex.intValue = 0
                    placeHints.value = emptyList()
                    placeCandidates.value = emptyList()
                    placeResolving.value = false
                    placeSearching.value = true
                    resolvingPlaceId.value = null
                    resolvedPlace.value = null
                    showSaveDialog.value = null
                    nearbyPlaces.value = emptyList()
                    nearbyLoadedMeters.intValue = 0
                    nearbyLoading.value = false
                    nearbyPlaceExhausted.value = false
                    scope.launch {
                        // The anchor and placeName are read when the coroutine runs, so the search
                        // is scoped to the anchor current at that moment.
                        placeCandidates.value = viewModel.searchPlaceCandidates(
                            listId,
                            hint.hint,
                            anchorOf(anchor),
                            placeName.value,
                        )
                        // placeSearching turns false only after the candidates are assigned. The
                        // spinner therefore gives way directly to the new rows and never briefly
                        // shows the empty state.
                        placeSearching.value = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp),
            )
        }
    }

    // 후보
    if (kindOf(kind) == WishlistAddKind.Place && anchorOf(anchor) != WishlistAddAnchor.VisitedPlaces && (isSearching(placeSearching) || isResolving(placeResolving) || queryOf(cityQuery).isNotBlank())) {
        // This section appears while searching or resolving, or whenever the query is not blank.
        // Typing "cafe" without submitting leaves candidates empty, so noCandidatesMessage shows
        // until a search runs.
        if (isSearching(placeSearching)) {
            item {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                )
            }
        } else if (placeCandidatesOf(placeCandidates).isEmpty()) {
            item {
                WishlistAddSheetEmptyState(
                    message = LocalWishlistStrings.current.noCandidatesMessage,
                    modifier = Modifier.padding(horizontal = 20.dp).padding(top = 8.dp),
                )
            }
        } else {
            // Rows are keyed by candidateKey. The displayed target copies the id, name and
            // coordinate, but a click passes the original candidate to the save request, not the
            // target.
            items(placeCandidatesOf(placeCandidates), key = { it.candidateKey }) { candidate ->
                val target = WishlistAddTarget(
                    id = candidate.placeId,
                    name = candidate.placeDisplayName,
                    coordinate = candidate.coordinate,
                )
                WishlistAddTargetRow(
                    target = target,
                    trailingText = null,
                    onClick = {
                        resolvedPlace.value = null
                        showMapSheet.value = null
                        showSaveDialog.value = null
                        viewModel.requestLocationSaveForCandidate(listId, candidate)
                        onAdded()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 4.dp),
                )
            }
        }
    }
}
