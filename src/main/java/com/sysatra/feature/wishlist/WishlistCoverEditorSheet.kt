/*
 * Shows a full-screen editor where the user picks and orders wishlist cover photos from two
 * candidate sources: photos of the given places and a photo library. The view model loads a seed
 * with place photos, the current selection, existing covers, a baseline and review states. Library
 * photos are loaded only when the Library tab is first opened. Taps add or remove ids in one
 * ordered selection shared by both tabs. Done takes a snapshot of that state and hands it to
 * saveWishlistCoverSelection along with setters for the notice, failure and saving flags.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistCoverBadgeTone
import com.sysatra.feature.wishlist.domain.WishlistCoverBaseline
import com.sysatra.feature.wishlist.domain.WishlistCoverCandidateSource
import com.sysatra.feature.wishlist.domain.WishlistCoverPhoto
import com.sysatra.feature.wishlist.domain.WishlistCoverReview
import com.sysatra.feature.wishlist.domain.WishlistCoverSaveNotice
import com.sysatra.feature.wishlist.domain.wishlistCoverBadgeTone
import com.sysatra.feature.wishlist.domain.wishlistCoverCanSave
import com.sysatra.feature.wishlist.domain.wishlistCoverSaveNotice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Every field below is remembered local state. Any load or save failure sets the single `failed`
 * flag, and `seedFailed` tells the retry button whether the seed must be fetched again.
 */
@Composable
fun WishlistCoverEditorSheet(
    places: List<WishlistPlaceDto>,
    viewModel: WishlistDetailViewModel,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var source by remember { mutableStateOf(WishlistCoverCandidateSource.Places) }
    var placePhotos by remember { mutableStateOf<List<WishlistCoverPhoto>>(emptyList()) }
    var libraryPhotos by remember { mutableStateOf<List<WishlistCoverPhoto>>(emptyList()) }
    // `libraryLoaded` and `libraryLoading` together guard the library fetch. A successful load is
    // never repeated, and a failed one is tried again on the next switch to the Library tab.
    var libraryLoaded by remember { mutableStateOf(false) }
    var libraryLoading by remember { mutableStateOf(false) }
    // Photo ids in tap order. A photo's position plus one is the number on its badge, and ids from
    // both tabs can be mixed here.
    var selected by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keys are asset ids that already have a cover. Only the key set is used for the save check.
    var existing by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var baseline by remember { mutableStateOf<List<WishlistCoverBaseline>>(emptyList()) }
    // A null or missing entry means the cell shows no review badge.
    var statusByAsset by remember { mutableStateOf<Map<String, WishlistCoverReview?>>(emptyMap()) }
    // Starts true so the spinner shows and Done stays disabled until the first seed arrives.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var saveNotice by remember { mutableStateOf<WishlistCoverSaveNotice?>(null) }
    var seedFailed by remember { mutableStateOf(false) }
    // Used only as an effect key. Incrementing it from the retry button reruns the seed load.
    var loadAttempt by remember { mutableStateOf(0) }

    // Reruns, and cancels any run in progress, when `places` or `loadAttempt` changes. A
    // successful rerun replaces the current selection with the seed's selection.
    LaunchedEffect(places, loadAttempt) {
        // runCatching also catches CancellationException, so onFailure rethrows it. Without that,
        // leaving the screen would open the failure dialog.
        runCatching { viewModel.loadCoverEditor(places) }
            .onSuccess { seed ->
                placePhotos = seed.placePhotos
                selected = seed.selected
                existing = seed.existingCoverIdByAsset
                baseline = seed.baseline
                statusByAsset = seed.statusByAsset
                loading = false; seedFailed = false
            }
            .onFailure { if (it is CancellationException) throw it; loading = false; seedFailed = true; failed = true }
    }
    // Keyed on the tab, so it runs on each tab switch. The guard below makes it do nothing except
    // on a Library switch with no load done or in progress.
    LaunchedEffect(source) {
        if (source == WishlistCoverCandidateSource.Library && !libraryLoaded && !libraryLoading) {
            libraryLoading = true
            runCatching { viewModel.loadCoverLibrary() }
                .onSuccess { libraryPhotos = it; libraryLoaded = true }
                .onFailure { if (it is CancellationException) { libraryLoading = false; throw it }; failed = true }
            libraryLoading = false
        }
    }

    // The grid shows only the active tab's list, while the save check and the save itself use both
    // lists.
    val sourcePhotos = if (source == WishlistCoverCandidateSource.Places) placePhotos else libraryPhotos
    // Recomputed on every recomposition from the selection, the existing-cover ids and the ids of
    // both candidate lists.
    val canSave = wishlistCoverCanSave(selected, existing.keys, placePhotos.map { it.id }, libraryPhotos.map { it.id })

    // Back navigation is ignored while saving, and outside taps never dismiss. The platform width
    // is turned off so the Surface can fill the screen.
    Dialog(
        onDismissRequest = { if (!saving) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = SysaTraColors.background) {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled during a save so the editor cannot close while the save coroutine
                    // is still writing state.
                    TextButton(onClick = onDismiss, enabled = !saving) { Text(stringResource(R.string.cancel)) }
                    Text(
                        stringResource(R.string.wishlist_cover_set),
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // All inputs are captured at tap time, so later edits do not change a save in
                    // progress. In `photosById`, if the same id is in both lists, the library
                    // entry wins because associateBy keeps the last one. `saving` is set before
                    // the launch so the button disables at once and a second tap cannot start
                    // another save.
                    TextButton(
                        onClick = {
                            val notice = wishlistCoverSaveNotice(baseline, selected)
                            val ordered = selected.toList()
                            val existingByAsset = existing
                            val photosById = (placePhotos + libraryPhotos).associateBy { it.id }
                            saving = true
                            scope.launch {
                                // The save routine gets state setters as lambdas rather than the
                                // state itself. Saving, failure and the result notice are driven
                                // only through these callbacks.
                                saveWishlistCoverSelection(ordered, existingByAsset, photosById, context, viewModel, notice,
                                    { saveNotice = it }, { failed = it }, { saving = it })
                            }
                        },
                        enabled = !saving && !loading && canSave,
                    ) { Text(stringResource(R.string.wishlist_cover_done)) }
                }

                // Switching tabs keeps `selected`, so picks made in one tab stay numbered when the
                // other tab is viewed.
                CoverSourceTabs(source) { source = it }
                // Spinner while the editor loads, or while the library is still fetching its first photos.
                if (loading || (source == WishlistCoverCandidateSource.Library && libraryLoading && libraryPhotos.isEmpty())) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = SysaTraColors.primary)
                    }
                } else if (sourcePhotos.isEmpty()) {
                    CoverEmpty(source)
                } else {
                    // Shown above the grid only when there is at least one candidate. The empty
                    // state shows the same hint itself.
                    Text(
                        stringResource(R.string.wishlist_cover_public_hint),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = SysaTraColors.textSecondary,
                        fontSize = 13.sp,
                    )
                    // A fixed three-column grid. Each cell squares itself to the column width.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys must be unique within a source list, because a lazy grid throws on
                        // duplicate keys. Order example: with selected = [b, a, c], photo a has
                        // index 1, so its badge reads 2. An unselected photo has index -1, which
                        // becomes null, so it gets no badge.
                        items(sourcePhotos, key = { it.id }) { photo ->
                            CoverCell(
                                photo = photo,
                                order = selected.indexOf(photo.id).takeIf { it >= 0 }?.plus(1),
                                review = statusByAsset[photo.id],
                            ) {
                                // Removing an id renumbers the ones after it. Deselecting b from
                                // [b, a, c] leaves [a, c], and a's badge drops from 2 to 1.
                                selected = if (photo.id in selected) selected - photo.id else selected + photo.id
                            }
                        }
                    }
                }
            }
        }
    }
    // The dismiss handler is empty, so the only way out is the button, which closes the whole
    // editor.
    saveNotice?.let { notice ->
        AlertDialog(onDismissRequest = {}, confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.done)) } },
            text = { Text(stringResource(coverNoticeText(notice))) })
    }
    // Dismissal only clears the flag. The button also reloads the editor seed if that load failed.
    if (failed) {
        // If only a library or save call failed, the button just clears the flag. The library is
        // fetched again on the next switch to the Library tab.
        AlertDialog(onDismissRequest = { failed = false }, confirmButton = {
            TextButton(onClick = { failed = false; if (seedFailed) { seedFailed = false; loading = true; loadAttempt++ } }) { Text(stringResource(R.string.retry)) }
        }, text = { Text(stringResource(R.string.wishlist_cover_failed)) })
    }
}

/**
 * A two-segment switch in which each tab takes equal width. Tapping a tab only reports the new
 * source; the caller owns the state.
 */
@Composable
private fun CoverSourceTabs(source: WishlistCoverCandidateSource, onSourceChange: (WishlistCoverCandidateSource) -> Unit) {
    Row(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(SysaTraColors.surface),
    ) {
        CoverTab(stringResource(R.string.wishlist_cover_tab_places), source == WishlistCoverCandidateSource.Places, onClick = { onSourceChange(WishlistCoverCandidateSource.Places) }, modifier = Modifier.weight(1f))
        CoverTab(stringResource(R.string.wishlist_cover_tab_library), source == WishlistCoverCandidateSource.Library, onClick = { onSourceChange(WishlistCoverCandidateSource.Library) }, modifier = Modifier.weight(1f))
    }
}

/**
 * The outer 4dp padding is applied before clip and background, so the selected pill sits inset
 * inside the row. Clickable comes after clip, so the ripple stays inside the rounded shape. The
 * last padding makes the tap area taller.
 */
@Composable
private fun CoverTab(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Text(
        text,
        modifier = modifier.padding(4.dp).clip(RoundedCornerShape(6.dp)).background(if (selected) SysaTraColors.primary else SysaTraColors.surface).clickable(onClick = onClick).padding(vertical = 8.dp),
        color = if (selected) Color.White else SysaTraColors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/**
 * The headline depends on the active tab, and the public-visibility hint appears in both cases.
 */
@Composable
private fun CoverEmpty(source: WishlistCoverCandidateSource) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(if (source == WishlistCoverCandidateSource.Places) {
            R.string.wishlist_cover_empty
        } else {
            R.string.wishlist_cover_library_empty
        }), color = SysaTraColors.textPrimary, fontSize = 17.sp, textAlign = TextAlign.Center)
        Text(stringResource(R.string.wishlist_cover_public_hint), modifier = Modifier.padding(top = 8.dp), color = SysaTraColors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * A square cell with a cropped image, a selection number at the top end and a review badge at the
 * bottom start. Either badge is drawn only when its value is non-null. The badge tone sets the
 * background alpha (0.35 for Quiet, 0.6 otherwise), and Attention also makes the text semibold.
 */
@Composable
internal fun CoverCell(photo: WishlistCoverPhoto, order: Int?, review: WishlistCoverReview?, onClick: () -> Unit) {
    Box(
        modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(model = photo.uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        if (order != null) {
            Text(
                order.toString(),
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(SysaTraColors.primary, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (review != null) {
            val tone = wishlistCoverBadgeTone(review)
            Text(
                stringResource(coverStatusText(review)),
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp).background(SysaTraColors.textPrimary.copy(alpha = if (tone == WishlistCoverBadgeTone.Quiet) 0.35f else 0.6f), RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = if (tone == WishlistCoverBadgeTone.Attention) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * The `when` is exhaustive with no else branch, so adding a review state forces a string to be
 * chosen here.
 */
private fun coverStatusText(review: WishlistCoverReview) = when (review) {
    WishlistCoverReview.Approved -> R.string.wishlist_cover_status_public
    WishlistCoverReview.Pending -> R.string.wishlist_cover_status_pending
    WishlistCoverReview.Rejected -> R.string.wishlist_cover_status_rejected
}

/**
 * Maps each save result to its message. As with the review mapping, a new notice value will not
 * compile until it has a string here.
 */
private fun coverNoticeText(notice: WishlistCoverSaveNotice) = when (notice) {
    WishlistCoverSaveNotice.SubmittedForReview -> R.string.wishlist_cover_saved
    WishlistCoverSaveNotice.OrderUpdated -> R.string.wishlist_cover_saved_order
    WishlistCoverSaveNotice.Updated -> R.string.wishlist_cover_saved_updated
    WishlistCoverSaveNotice.AddedAndApprovedReordered -> R.string.wishlist_cover_saved_added_reordered
    WishlistCoverSaveNotice.AddedApprovedOrderHeld -> R.string.wishlist_cover_saved_added_held
    WishlistCoverSaveNotice.AddedExistingNotReReviewed -> R.string.wishlist_cover_saved_added_existing
}
