/*
 * Shows another member's public wishlist from WishlistPublicViewModel's state, with ratings and
 * member photos from WishlistMemberCommunityViewModel added on top. Each place row reports its poi
 * id through WishlistCommunityActions.onVisibleMembers into visibleMembers. A LaunchedEffect keyed
 * on those ids then calls community.sync, and the slices that come back feed the rows' rating and
 * photo links. Each dialog and sheet (quota, export, region picker, navigation, photo deck, member
 * photos, reviews) is driven by a local state holder. Row menus or header buttons set that holder,
 * and dismissing the dialog clears it. The region filter narrows both the visible list and the
 * export scope.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistCoverPage
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import com.sysatra.feature.wishlist.domain.wishlistFilteredExportPlaces
import com.sysatra.feature.wishlist.domain.wishlistPlaceFacets
import com.sysatra.feature.wishlist.domain.wishlistPublicCoverPages
import com.sysatra.feature.wishlist.domain.wishlistPoiAverageText
import com.sysatra.feature.wishlist.domain.wishlistPoiVisitorCards
import com.sysatra.feature.wishlist.domain.wishlistPoiVisitorStartIndex
import com.sysatra.feature.wishlist.domain.wishlistRegionOptions
import kotlinx.coroutines.launch

/**
 * Another member's public wishlist: follow, copy to my wishlists (or open my copy), report and not
 * interested, its places with their visit lights and the members' ratings of each place; each place's
 * menu navigates there, shares its location, shows my photos bound to it and binds them in the photo deck.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WishlistPublicScreen(
    wishlistId: String,
    onNavigateBack: () -> Unit,
    onOpenWishlist: (String) -> Unit,
    onOpenFollowed: () -> Unit,
    viewModel: WishlistPublicViewModel = hiltViewModel(),
    community: WishlistMemberCommunityViewModel = hiltViewModel(),
) {
    // Drives the three outer states (loading, error, detail) and is collected with the lifecycle,
    // so updates pause while the screen is stopped.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val slices by community.slices.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These strings are resolved here during composition because stringResource is composable and
    // can't be called inside the report coroutines that use them.
    val reportReason = stringResource(R.string.wishlist_poi_report_reason)
    val reportDone = stringResource(R.string.wishlist_poi_report_done)
    val reportFailed = stringResource(R.string.wishlist_poi_submit_failed)
    var exporting by remember { mutableStateOf(false) }
    // Each of these two targets shows its dialog while it is non-null, and that dialog's onDismiss
    // sets it back to null.
    var imagesTarget by remember { mutableStateOf<WishlistVisitorTarget?>(null) }
    var reviewsTarget by remember { mutableStateOf<WishlistReviewsTarget?>(null) }
    // The region the places are filtered to ("" for all); an export then covers only those places.
    var region by rememberSaveable { mutableStateOf("") }
    var pickingRegion by remember { mutableStateOf(false) }
    var navigatePlace by remember { mutableStateOf<WishlistPlaceDto?>(null) }
    // Kept as MutableState objects rather than delegated vars because the holders themselves go to
    // openBoundBrowser and WishlistPlacePhotoDialogs, which set and clear them.
    val boundBrowser = remember { mutableStateOf<BoundBrowserLaunch?>(null) }
    val deckLaunch = remember { mutableStateOf<DeckLaunch?>(null) }
    val shareFailed = stringResource(R.string.wishlist_share_failed)
    // Builds the deck in a coroutine, and the deck dialog appears once deckLaunch is set. The
    // queue holds only this place, and the cards come from the chosen mode and the current visits.
    val openDeck: (WishlistPlaceDto, WishlistPhotoDeckMode) -> Unit = { place, mode ->
        scope.launch { deckLaunch.value = DeckLaunch(mode, WishlistPhotoPlaceQueue.single(place), viewModel.deckCardsFor(place, mode, ui.visits)) }
    }
    // True for any first locale whose language is not "zh". It selects the language of the facet
    // and region labels used for filtering.
    val useEnglish = LocalConfiguration.current.locales[0].language != "zh"
    // Maps a row's place id to the poi ids that row shows. As a snapshot map, each change
    // recomposes and re-keys the sync effect below.
    val visibleMembers = remember { mutableStateMapOf<String, List<String>>() }
    // Loads again only when wishlistId changes, not on every recomposition.
    LaunchedEffect(wishlistId) { viewModel.load(wishlistId) }
    // Back from my copy (it may have been deleted there): look the copy up again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { viewModel.resolveMyCopyFor(wishlistId) } }
    // Marking the wishlist not interested leaves the screen. The failure case is shown as a notice
    // instead.
    LaunchedEffect(ui.markedNotInterested) { if (ui.markedNotInterested) onNavigateBack() }
    // Keyed on the flattened id list, so sync reruns whenever a row enters or leaves, or a row's
    // poiId changes. While detail is null, the id's hashCode is 0.
    LaunchedEffect(ui.detail?.id, visibleMembers.values.flatten()) {
        // This is Kotlin's nullable hashCode, so a null id yields 0 rather than throwing.
        community.sync(ui.detail?.id.hashCode(), visibleMembers.values.flatten())
    }
    // One bundle of slices and callbacks is shared by every row and by the images dialog.
    // onOpenImages uses images.first(), which is only reached from rows with a non-empty photo
    // list. Report results become one line of text: reportDone on success, otherwise the failure's
    // non-blank message or reportFailed.
    val actions = WishlistCommunityActions(
        slices = slices,
        onVisibleMembers = { placeId, memberIds -> visibleMembers[placeId] = memberIds },
        onOpenReviews = { poiId, poiName -> reviewsTarget = WishlistReviewsTarget(poiId, poiName) },
        onOpenImages = { _, images, poiName -> imagesTarget = WishlistVisitorTarget(poiName, images, images.first().id) },
        onReportImage = { imageId ->
            community.report("image", imageId, reportReason)
                .map { reportDone }
                .getOrElse { throwable -> throwable.message?.takeIf { it.isNotBlank() } ?: reportFailed }
        },
    )
    // Copied to a local so it can be smart-cast to non-null inside the lambdas below.
    val detail = ui.detail
    // When the region is blank every place is kept; otherwise only places whose facets in the
    // chosen language contain the region. For example, region "Hangzhou" keeps a place whose
    // facets include "Hangzhou" and drops one with only "Suzhou".
    val shownPlaces = detail?.places.orEmpty().filter { region.isBlank() || region in wishlistPlaceFacets(it, useEnglish) }
    Scaffold(
        topBar = { WishlistBackBar(onNavigateBack, title = detail?.name.orEmpty()) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (detail == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // Without a detail, a spinner shows while loading; otherwise the error text shows,
                // or an empty line when there is none.
                if (ui.loading) CircularProgressIndicator() else Text(ui.errorMessage.orEmpty(), color = SysaTraColors.error)
            }
            // Returns from the Scaffold content only, so the list is never built without a detail.
            // The dialogs after Scaffold still compose.
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item(key = "head") {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // WishlistCoverPage says the pages run remote images first and the route map
                    // last. The route preview's points are passed as lat/lng pairs.
                    val coverPages = wishlistPublicCoverPages(detail.isRouteEnabled, detail.routePreview.map { it.lat to it.lng }, detail.coverImageUrls)
                    if (coverPages.isNotEmpty()) {
                        // The covers, then the route map: swiped one page at a time.
                        WishlistCoverFlip(pages = coverPages, modifier = Modifier.fillMaxWidth().height(200.dp)) { page ->
                            val route = ui.route
                            // A Remote page shows a magazine face holding just that url. The
                            // route-map page draws only once ui.route has loaded; before that it
                            // stays blank.
                            when {
                                page is WishlistCoverPage.Remote -> WishlistMagazineFace(
                                    "", "", detail.category, detail.id, listOf(page.url), false, emptyList(), null, false, Modifier.fillMaxSize(),
                                )
                                // Non-interactive and without a stop tap handler, so this page is
                                // a static preview of the route.
                                route != null -> WishlistRouteMap(route, emptyMap(), interactive = false, onStopTap = null, modifier = Modifier.fillMaxSize())
                            }
                        }
                    }
                    if (detail.ownerName.isNotBlank()) Text(detail.ownerName, color = SysaTraColors.textSecondary, fontSize = 13.sp)
                    if (detail.description.isNotBlank()) Text(detail.description, color = SysaTraColors.textSecondary)
                    Text(stringResource(R.string.wishlist_detail_followers, detail.followCount.toString()), fontSize = 13.sp, color = SysaTraColors.textSecondary)
                    FlowRow {
                        // Follow, copy and report are disabled while ui.busy; not-interested,
                        // export and the region filter stay enabled.
                        TextButton(onClick = { viewModel.toggleFollow(wishlistId) }, enabled = !ui.busy) {
                            Text(stringResource(if (detail.isFollowing) R.string.wishlist_public_unfollow else R.string.wishlist_public_follow))
                        }
                        // Local copy for smart-casting. When a copy of mine exists, "open copy"
                        // replaces "copy", and the ON_RESUME lookup can switch it back.
                        val myCopyId = ui.myCopyId
                        if (myCopyId != null) {
                            TextButton(onClick = { onOpenWishlist(myCopyId) }) { Text(stringResource(R.string.wishlist_public_open_copy)) }
                        } else {
                            TextButton(onClick = { viewModel.copy(wishlistId) }, enabled = !ui.busy) { Text(stringResource(R.string.wishlist_public_copy)) }
                        }
                        TextButton(onClick = { viewModel.report(wishlistId, reportReason) }, enabled = !ui.busy) {
                            Text(stringResource(R.string.wishlist_public_report))
                        }
                        TextButton(onClick = { viewModel.markNotInterested(wishlistId) }) { Text(stringResource(R.string.wishlist_not_interested)) }
                        TextButton(onClick = { exporting = true }) { Text(stringResource(R.string.wishlist_export)) }
                        // The label shows the selected region, or the "all regions" string when
                        // none is set.
                        TextButton(onClick = { pickingRegion = true }) { Text(region.ifBlank { stringResource(R.string.wishlist_filter_region_all) }) }
                    }
                    // The error takes precedence over any notice, and tapping the line clears it.
                    // Error colour is used only when errorMessage is set.
                    wishlistPublicMessage(ui)?.let { message ->
                        Text(
                            message,
                            modifier = Modifier.clickable(onClick = viewModel::clearMessage),
                            color = if (ui.errorMessage != null) SysaTraColors.error else SysaTraColors.brandPrimary,
                        )
                    }
                }
            }
            // Appears only when an active region empties the list. An unfiltered wishlist with no
            // places shows nothing here.
            if (shownPlaces.isEmpty() && region.isNotBlank()) {
                item(key = "filter-empty") { Text(stringResource(R.string.wishlist_filter_empty), modifier = Modifier.padding(16.dp), color = SysaTraColors.textSecondary) }
            }
            // Keyed by place id, so each row's DisposableEffect and state follow its place when
            // the filtered list changes.
            items(shownPlaces, key = { it.id }) { place ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        // Counts as visited only when a visit record exists for the place and its
                        // visited flag is true.
                        WishlistPublicPlaceRow(place, visited = ui.visits[place.id]?.visited == true, community = actions)
                    }
                    // Share location is passed as null unless the view model reports it can share.
                    // The deck handler is null for places of kind "collection". The photo browser
                    // receives the filtered list, not every place.
                    WishlistPlaceMenu(
                        visit = ui.visits[place.id],
                        onNavigate = { navigatePlace = place },
                        onShareLocation = { viewModel.sharePlaceLocation(place, shareFailed) }.takeIf { viewModel.canSharePlaceLocation() },
                        onPhotos = { openBoundBrowser(shownPlaces, ui.visits, boundBrowser, place) },
                        onDeck = PlaceDeckModeHandler(openDeck, place).takeIf { place.kind != "collection" },
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = SysaTraColors.border)
            }
        }
    }
    // Composed on every pass with ui.quota. Dismiss and Upgrade both just clear the quota; Manage
    // clears it too, and also opens the followed list when the choice is Followed.
    WishlistQuotaDialog(
        recovery = ui.quota,
        onDismiss = viewModel::clearQuota,
        onUpgrade = viewModel::clearQuota,
        onManage = { manage ->
            viewModel.clearQuota()
            if (manage == WishlistQuotaManage.Followed) onOpenFollowed()
        },
    )
    if (exporting && detail != null) {
        // With no region, scope is null and the export covers the whole wishlist. Otherwise it
        // covers the filtered places for that region. This local scope shadows the coroutine scope
        // above.
        val scope = region.takeIf { it.isNotBlank() }?.let { WishlistFilteredExportScope(wishlistFilteredExportPlaces(shownPlaces, it, "", useEnglish), it) }
        WishlistExportPreviewDialog(detail = detail, route = ui.route, scope = scope, onDismiss = { exporting = false })
    }
    if (pickingRegion && detail != null) {
        // Options come from all places rather than the filtered ones, so a different region can
        // still be picked. Choosing one also closes the sheet.
        WishlistRegionPickerSheet(
            options = wishlistRegionOptions(detail.places, useEnglish),
            selected = region,
            onSelect = { region = it; pickingRegion = false },
            onDismiss = { pickingRegion = false },
        )
    }
    // navigatePlace is set from a row menu and cleared when the host is dismissed.
    WishlistNavigationHost(dto = navigatePlace, onDismiss = { navigatePlace = null })
    WishlistPlacePhotoDialogs(deckLaunch, boundBrowser, source = viewModel)
    // Reuses the same report callback as the rows, so image reports yield the same result text.
    imagesTarget?.let { target -> WishlistVisitorImagesDialog(target, actions.onReportImage, onDismiss = { imagesTarget = null }) }
    // Reviews are loaded through community.reviews and reduced to their items. Review reports map
    // their result to text the same way image reports do.
    reviewsTarget?.let { target ->
        WishlistPoiReviewsSheet(
            target = target,
            loadAll = { poiId -> community.reviews(poiId).map { it.items } },
            submitReport = { reviewId ->
                community.report("review", reviewId, reportReason)
                    .map { reportDone }
                    .getOrElse { throwable -> throwable.message?.takeIf { it.isNotBlank() } ?: reportFailed }
            },
            onDismiss = { reviewsTarget = null },
        )
    }
}

/** One place of a public wishlist: its name, region, visit light and the members' rating, which opens the reviews. */
@Composable
private fun WishlistPublicPlaceRow(place: WishlistPlaceDto, visited: Boolean, community: WishlistCommunityActions) {
    // Runs again when either the place id or the poiId changes. It registers this row's poi id, or
    // an empty list when poiId is blank, and returns PlaceRowContentDisposeEffect as its dispose
    // result.
    DisposableEffect(place.id, place.poiId) {
        community.onVisibleMembers(place.id, listOfNotNull(place.poiId.takeIf { it.isNotBlank() }))
        PlaceRowContentDisposeEffect(community, place)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(place.displayName, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blanks are dropped and equal parts merged. "Zhejiang" and "Hangzhou" give "Zhejiang ·
        // Hangzhou", while "Beijing" twice gives "Beijing".
        val region = listOf(place.province, place.city).filter { it.isNotBlank() }.distinct().joinToString(" · ")
        if (region.isNotEmpty()) Text(region, fontSize = 13.sp, color = SysaTraColors.textSecondary)
        if (visited) Text(stringResource(R.string.wishlist_detail_visited), fontSize = 13.sp, color = SysaTraColors.brandPrimary)
        // Shown only when a slice exists for this poi and has at least one rating. Tapping it
        // opens the reviews sheet for that poi.
        community.slices[place.poiId]?.takeIf { it.ratingCount > 0 }?.let { slice ->
            Text(
                stringResource(R.string.wishlist_public_rating, wishlistPoiAverageText(slice.ratingAvg), slice.ratingCount),
                modifier = Modifier.clickable { community.onOpenReviews(place.poiId, place.displayName) },
                fontSize = 13.sp,
                color = SysaTraColors.primary,
            )
        }
        // Limited to non-empty lists, which keeps images.first() in onOpenImages from failing.
        community.slices[place.poiId]?.userImages?.takeIf { it.isNotEmpty() }?.let { images ->
            Text(
                stringResource(R.string.wishlist_public_member_photos, images.size),
                modifier = Modifier.clickable { community.onOpenImages(place.poiId, images, place.displayName) },
                fontSize = 13.sp,
                color = SysaTraColors.primary,
            )
        }
    }
}

/** The members' photos of one place, each with its author and comment; others' photos can be reported. */
@Composable
private fun WishlistVisitorImagesDialog(target: WishlistVisitorTarget, report: suspend (String) -> String, onDismiss: () -> Unit) {
    // Tied to the dialog, so a report still in flight is cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Holds the text of the latest report result, shown as the last list item.
    val notice = remember { mutableStateOf<String?>(null) }
    val cards = wishlistPoiVisitorCards(target.images)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(target.placeName) },
        text = {
            LazyColumn {
                // Cards before the start index are dropped, not scrolled past. A start index of 2
                // among 5 cards shows only cards 3 to 5.
                items(cards.drop(wishlistPoiVisitorStartIndex(cards, target.startId)), key = { it.image.id }) { card ->
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        AsyncImage(model = card.image.url, contentDescription = null, modifier = Modifier.size(120.dp), contentScale = ContentScale.Crop)
                        // Null author or comment is left out, so a card with only an author shows
                        // just the name.
                        Text(listOfNotNull(card.authorName, card.comment).joinToString(" · "), fontSize = 13.sp)
                        // Report appears only on photos that are not the user's own.
                        if (!card.image.isMine) {
                            TextButton(onClick = { scope.launch { reportVisitorCard(report, card, notice) } }) { Text(stringResource(R.string.wishlist_poi_report)) }
                        }
                    }
                }
                // Appended after the cards, so a report result shows at the end of the list.
                notice.value?.let { item(key = "notice") { Text(it, color = SysaTraColors.textSecondary) } }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.wishlist_close)) } },
    )
}

/** The error, or the notice of a copy, report or failed not-interested mark, as one line. */
@Composable
private fun wishlistPublicMessage(ui: WishlistPublicUiState): String? = ui.errorMessage ?: when (val notice = ui.notice) {
    // With no error and no notice there is no message line at all.
    null -> null
    is WishlistPublicNotice.Copied -> if (notice.truncated) {
        stringResource(R.string.wishlist_public_copied_truncated, notice.copiedCount, notice.sourceCount)
    } else {
        stringResource(R.string.wishlist_public_copied)
    }
    WishlistPublicNotice.Reported -> stringResource(R.string.wishlist_public_reported)
    // A failed not-interested mark is shown as the generic unknown-error text.
    WishlistPublicNotice.NotInterestedFailed -> stringResource(R.string.wishlist_error_unknown)
}
