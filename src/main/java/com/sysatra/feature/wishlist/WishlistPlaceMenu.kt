/*
 * Builds a place's overflow menu, in which every item is shown only when its callback or the
 * place's visit data allows it. It also shows the photo dialogs those items open, and picks the
 * cards a deck starts with. The menu opens nothing itself: its deck and photo callbacks reach the
 * caller, which sets the MutableState launches that WishlistPlacePhotoDialogs watches, and each
 * dialog clears its own launch when it closes.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit

/**
 * A place's menu; each item shows when its action is given: blurb, navigate, share location, manual
 * visit (when [visit] allows it), my photos bound to the place and the photo deck (unbinding only
 * when it has some), remove.
 */
@Composable
internal fun WishlistPlaceMenu(
    visit: WishlistPlaceVisit?,
    onPhotos: () -> Unit,
    onDeck: ((WishlistPhotoDeckMode) -> Unit)?,
    onBlurb: (() -> Unit)? = null,
    onNavigate: (() -> Unit)? = null,
    onShareLocation: (() -> Unit)? = null,
    onManualVisit: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
) {
    var open by remember { mutableStateOf(false) }
    // Wraps an action so that tapping an item first closes the menu and then runs the action.
    val close: (() -> Unit) -> () -> Unit = { action -> { open = false; action() } }
    // False when visit is null, its bound ids are null or they are empty, so both the photos item
    // and the unbind item depend on having at least one bound photo.
    val bound = visit?.bound.orEmpty().isNotEmpty()
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.wishlist_place_menu))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            onBlurb?.let { DropdownMenuItem(text = { Text(stringResource(R.string.wishlist_blurb_title)) }, onClick = close(it)) }
            onNavigate?.let { WishlistNavigateMenuItem(onClick = close(it)) }
            onShareLocation?.let { WishlistShareLocationMenuItem(onClick = close(it)) }
            // The manual visit item needs both a callback and a visit whose manualToggleable is
            // true; a null visit hides it.
            if (onManualVisit != null && visit?.manualToggleable == true) {
                DropdownMenuItem(text = { Text(stringResource(R.string.wishlist_manual_visit)) }, onClick = close(onManualVisit))
            }
            // The photos item does not check a callback: onPhotos is required, and the item shows
            // whenever the place has bound photos.
            if (bound) DropdownMenuItem(text = { Text(stringResource(R.string.wishlist_place_photos)) }, onClick = close(onPhotos))
            // A non-null onDeck always offers binding; unbinding is added only when the place
            // already has bound photos.
            if (onDeck != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.wishlist_poi_photo_go_bind)) },
                    onClick = close { onDeck(WishlistPhotoDeckMode.BindUnbound) },
                )
                if (bound) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.wishlist_photo_unbind_action)) },
                        onClick = close { onDeck(WishlistPhotoDeckMode.ManageBound) },
                    )
                }
            }
            onRemove?.let { DropdownMenuItem(text = { Text(stringResource(R.string.wishlist_remove_place)) }, onClick = close(it)) }
        }
    }
}

/** The photo deck and the bound-photo browser a place menu opens, each shown while its launch is set. */
@Composable
internal fun WishlistPlacePhotoDialogs(
    deckLaunch: MutableState<DeckLaunch?>,
    boundBrowser: MutableState<BoundBrowserLaunch?>,
    source: WishlistPhotoDeckSource,
) {
    // Closing the deck clears its launch, which removes the dialog on the next composition.
    deckLaunch.value?.let { launch ->
        WishlistPhotoDeckDialog(launch = launch, source = source, onClose = { deckLaunch.value = null })
    }
    // The browser is given a delete handler that always answers Unsupported and a jump-to-timeline
    // that does nothing; dismissing it clears its launch.
    boundBrowser.value?.let { launch ->
        WishlistBoundPhotoBrowserDialog(
            sequence = launch.sequence,
            stills = launch.stills,
            startAssetId = launch.startAssetId,
            source = source,
            requestDelete = { _, onResult -> onResult(WishlistLibraryDeleteOutcome.Unsupported) },
            onJumpToTimeline = {},
            onDismiss = { boundBrowser.value = null },
        )
    }
}

/** The cards a deck in [mode] deals for [place]: photos to bind, or those bound to it in [visits]. */
internal suspend fun WishlistPhotoDeckSource.deckCardsFor(
    place: WishlistPlaceDto,
    mode: WishlistPhotoDeckMode,
    visits: Map<String, WishlistPlaceVisit>,
): List<WishlistGpsStill> = if (mode == WishlistPhotoDeckMode.BindUnbound) {
    // Binding deals whatever deckCards returns for the place, without reading visits.
    deckCards(place)
} else {
    // Managing deals cards for the ids bound in this place's visit. A place without a visit, or
    // without bound ids, passes an empty list with unbound = false.
    rowEntryCards(place, visits[place.id]?.bound.orEmpty(), unbound = false)
}
