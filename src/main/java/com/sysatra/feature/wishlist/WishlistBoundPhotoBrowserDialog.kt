/*
 * Shows a full-screen photo viewer over the photos bound to wishlist places, where each photo can
 * be hidden, deleted from the device library, unbound from its place, or used to jump to the
 * timeline. A one-time load turns the sequence's stills into viewer photos through the injected
 * link service, and nothing is drawn until that load yields at least one photo. Each action calls
 * the link service (and the deck source when one is given), then `drop` trims the shared
 * `assetIds` and `photos` state and dismisses once none are left. `selectedPhoto` drives the
 * unbind confirmation and `errorMessage` drives the failure dialog.
 */
package com.sysatra.feature.wishlist

import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.feature.timeline.PhotoViewerContext
import com.sysatra.feature.timeline.PhotoViewerPlaceScope
import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.timeline.TimelinePhotoJumpPolicy
import com.sysatra.feature.timeline.TimelinePhotoViewerCallbacks
import com.sysatra.feature.timeline.TimelinePhotoViewerScreen
import com.sysatra.feature.wishlist.domain.WishlistBoundPhotoSequence
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.wishlistBoundAssetIdsAfterRemoving
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

@Composable
fun WishlistBoundPhotoBrowserDialog(
    sequence: WishlistBoundPhotoSequence,
    stills: Map<String, WishlistGpsStill>,
    startAssetId: String,
    source: WishlistPhotoDeckSource?,
    requestDelete: WishlistLibraryDelete,
    onJumpToTimeline: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The link service comes from the Hilt entry point on the application context, and `remember`
    // keeps that one instance across recompositions.
    val links = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            WishlistPhotoLinkEntryPoint::class.java,
        ).photoLinks()
    }
    val scope = rememberCoroutineScope()
    // Starts as the sequence's ids but is replaced after loading by the ids of the photos that
    // actually resolved.
    var assetIds by remember { mutableStateOf(sequence.assetIds) }
    var photos by remember { mutableStateOf(emptyList<TimelinePhoto>()) }
    // May stay empty, in which case the viewer falls back to `photos` for lookups.
    var lookupPhotos by remember { mutableStateOf(emptyList<TimelinePhoto>()) }
    var selectedPhoto by remember { mutableStateOf<TimelinePhoto?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Strings are resolved here during composition because `stringResource` is composable and
    // cannot be called inside the coroutine and click lambdas below.
    val hideFailedMessage = stringResource(R.string.wishlist_photo_deck_hide_failed)
    val deleteFailedMessage = stringResource(R.string.wishlist_photo_deck_delete_failed)
    val linkFailedMessage = stringResource(R.string.wishlist_photo_deck_link_failed)
    val unbindActionLabel = stringResource(R.string.wishlist_photo_unbind_action)

    // Removes the given asset ids from the browser and closes it once no photo is left.
    fun drop(removed: Set<String>) {
        assetIds = wishlistBoundAssetIdsAfterRemoving(assetIds, removed)
        // Asset ids are strings while photo ids are `Long`; ids that don't parse are skipped. For
        // example, ids ["12", "ab"] keep only photo 12.
        val keptIds = assetIds.mapNotNull { it.toLongOrNull() }.toSet()
        photos = photos.filter { it.id in keptIds }
        if (photos.isEmpty()) onDismiss()
    }

    // Keyed on `Unit`, so this runs once while the dialog stays in composition; later changes to
    // `sequence` or `stills` are not reloaded.
    LaunchedEffect(Unit) {
        // Ids without a still are silently skipped, so fewer photos than ids can load.
        val stillRows = sequence.assetIds.mapNotNull { stills[it] }
        val viewerData = links.viewerPhotos(stillRows)
        photos = viewerData.first
        lookupPhotos = viewerData.second
        // Realigns the id list with the photos that resolved, dropping ids that produced no viewer
        // photo.
        assetIds = photos.map { it.id.toString() }
    }
    // While loading, or if nothing resolved, nothing renders, including the unbind and error
    // dialogs below.
    if (photos.isEmpty()) return
    // Falls back to the first photo when the start id is non-numeric or not loaded. For example,
    // start "7" with photos 3 and 5 opens on 3.
    val initialPhotoId = startAssetId.toLongOrNull()
        ?.takeIf { id -> photos.any { it.id == id } }
        ?: photos.first().id
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        TimelinePhotoViewerScreen(
            photos = photos,
            lookupPhotos = lookupPhotos.ifEmpty { photos },
            timelineLookupPhotos = photos,
            initialPhotoId = initialPhotoId,
            callbacks = TimelinePhotoViewerCallbacks(
                onSetBurstRepresentative = { photoId ->
                    scope.launch {
                        // The result of setting the cover is not checked and no error is shown.
                        links.setSceneCover(photoId)
                    }
                },
                onDetachFromScene = { photoId, stay ->
                    scope.launch {
                        // A failed detach reports nothing, so the viewer stays where it is.
                        links.detachFromScene(photoId)?.let(stay)
                    }
                },
                onHide = { photoId ->
                    scope.launch {
                        // A throw and an empty result both become an empty set, and both show
                        // the hide failure.
                        val applied = runCatching {
                            // Hide is persisted with empty wishlist id and place name; only the
                            // effect carries the photo id.
                            links.persist("", "", WishlistPhotoDeckEffect.Hide(photoId.toString()))
                        }.getOrDefault(emptySet())
                        if (applied.isEmpty()) {
                            errorMessage = hideFailedMessage
                        } else {
                            drop(applied)
                            source?.deckClosed()
                        }
                    }
                },
                onDeleteFromLibrary = { photoId ->
                    val still = stills[photoId.toString()]
                    if (still != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        requestDelete.request(still) { outcome ->
                            scope.launch {
                                // Failed and Unsupported show the message. Otherwise the settled
                                // ids are dropped, and they may be more than the one photo.
                                val removedIds = when (outcome) {
                                    WishlistLibraryDeleteOutcome.Failed,
                                    WishlistLibraryDeleteOutcome.Unsupported -> null
                                    is WishlistLibraryDeleteOutcome.Finished ->
                                        source?.let {
                                            // With a deck source, confirmed and unconfirmed ids
                                            // are reported separately (flagged true and false),
                                            // and the union of what it settled is dropped.
                                            it.deckPhotosDeleted(outcome.confirmed, true) +
                                                it.deckPhotosDeleted(outcome.unconfirmed, false)
                                        } ?: run {
                                            // Without a source, confirmed ids are purged directly
                                            // and unconfirmed ones are reconciled; the result is
                                            // confirmed plus whatever reconciliation returns.
                                            links.purgeDeleted(outcome.confirmed)
                                            outcome.confirmed + links.reconcileDeleted(outcome.unconfirmed)
                                        }
                                }
                                if (removedIds.isNullOrEmpty()) {
                                    errorMessage = deleteFailedMessage
                                } else {
                                    // Removed photos are unbound from every wishlist before the
                                    // browser drops them locally.
                                    links.unbindWherever(removedIds)
                                    drop(removedIds.mapTo(HashSet()) { it.toString() })
                                    source?.deckClosed()
                                }
                            }
                        }
                    } else {
                        errorMessage = deleteFailedMessage
                    }
                },
                resolvePlaceName = { photo ->
                    sequence.scope(photo.id.toString())?.displayName
                },
                onUnbind = { photo -> selectedPhoto = photo },
                unbindLabel = unbindActionLabel,
                onJumpToTimeline = { photo ->
                    if (!TimelinePhotoJumpPolicy.hasJumpTarget(photo.dateTakenMillis)) {
                        // Both branches close the dialog, but the timeline callback runs only when
                        // the policy finds a jump target for the photo's date.
                        onDismiss()
                    } else {
                        onDismiss()
                        onJumpToTimeline(photo.dateTakenMillis)
                    }
                },
            ),
            context = PhotoViewerContext.Wishlist,
            onDismiss = onDismiss,
            infoPanelHeight = 160f,
            placeScopeForPhoto = { photoId ->
                sequence.scope(photoId.toString())?.let { placeScope ->
                    PhotoViewerPlaceScope(
                        displayName = placeScope.displayName,
                        memberIds = placeScope.assetIds.mapNotNull(String::toLongOrNull),
                    )
                }
            },
        )
    }
    // Confirmation for unbinding the photo chosen from the viewer; it is cleared first on confirm,
    // so it closes before the save runs.
    selectedPhoto?.let { photo ->
        AlertDialog(
            onDismissRequest = { selectedPhoto = null },
            title = { Text(stringResource(R.string.wishlist_photo_unbind_title)) },
            text = { Text(stringResource(R.string.wishlist_photo_unbind_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedPhoto = null
                        val wishlistId = sequence.poiId(photo.id.toString())
                        if (wishlistId == null) {
                            // A photo with no wishlist id cannot be unbound, so the error shows
                            // and nothing is persisted.
                            errorMessage = linkFailedMessage
                            return@TextButton
                        }
                        scope.launch {
                            // The id is taken as a string once and used for the place lookup, the
                            // persisted effect and the local drop.
                            val currentId = photo.id.toString()
                            runCatching {
                                // A missing place name is sent as an empty string instead of
                                // failing the unbind.
                                val place = sequence.placeName(currentId).orEmpty()
                                links.persist(wishlistId, place, WishlistPhotoDeckEffect.Unbind(currentId))
                            }.onFailure {
                                // On failure the photo stays in the browser and only the error
                                // dialog appears.
                                errorMessage = linkFailedMessage
                            }.onSuccess {
                                // Only this photo is dropped, so the browser dismisses itself if
                                // it was the last one.
                                drop(setOf(currentId))
                                source?.deckClosed()
                            }
                        }
                    },
                ) { Text(stringResource(R.string.wishlist_photo_unbind_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { selectedPhoto = null }) {
                    Text(stringResource(R.string.wishlist_photo_unbind_cancel))
                }
            },
        )
    }
    // The failure dialog shows the last message set by any action, and either dismissal path
    // clears it.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { TextButton(onClick = { errorMessage = null }) { Text(stringResource(R.string.wishlist_ingest_ok)) } },
            title = { Text(stringResource(R.string.wishlist_photo_deck_title)) },
            text = { Text(message) },
        )
    }
}
