/*
 * Renders a full-screen photo pager with pinch zoom, swipe and hero dismissal, a top bar, a
 * cluster filmstrip, a place panel and an action bar built from host callbacks. Two entry
 * overloads, one for timeline-style hosts and one for album hosts, both funnel into
 * PhotoViewerContent, which owns the pager, chrome visibility, info-sheet and snackbar state. The
 * current photo drives everything else: its active cluster, place name and fingerprint are derived
 * per photo. viewerBottomBarActions turns the callbacks into bar actions, offering each only when
 * the photo, cluster, context and fingerprint allow it. ZoomablePhoto holds zoom state that resets
 * whenever the photo id changes.
 */
package com.sysatra.feature.timeline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Full-screen photo viewer: swipes through [photos], zooms, and offers the bottom-bar actions the
 * [context] allows, each wired to [callbacks]. Cluster filmstrips are resolved against
 * [lookupPhotos] (duplicates against [timelineLookupPhotos]).
 */
@Composable
fun TimelinePhotoViewerScreen(
    photos: List<TimelinePhoto>,
    initialPhotoId: Long? = null,
    context: PhotoViewerContext = PhotoViewerContext.Normal,
    onDismiss: () -> Unit = {},
    callbacks: TimelinePhotoViewerCallbacks = TimelinePhotoViewerCallbacks(),
    lookupPhotos: List<TimelinePhoto> = photos,
    timelineLookupPhotos: List<TimelinePhoto> = lookupPhotos,
    heroOrigin: PhotoViewerHeroOrigin? = null,
    preferDuplicateCluster: Boolean = false,
    placeScopeForPhoto: (Long) -> PhotoViewerPlaceScope? = { null },
    infoPanelHeight: Float = 0f,
    onPreviousPhoto: (() -> Unit)? = null,
    onNextPhoto: (() -> Unit)? = null,
    invitedPersonId: Long? = null,
    toolbarTitle: String? = null,
    toastMessage: String? = null,
    onClearToast: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Timeline-style hosts pass no album callbacks, so every album-only action in the bottom bar
    // resolves to null.
    PhotoViewerContent(
        photos = photos,
        initialPhotoId = initialPhotoId,
        context = context,
        onDismiss = onDismiss,
        callbacks = callbacks,
        albumCallbacks = null,
        lookupPhotos = lookupPhotos,
        timelineLookupPhotos = timelineLookupPhotos,
        heroOrigin = heroOrigin,
        preferDuplicateCluster = preferDuplicateCluster,
        placeScopeForPhoto = placeScopeForPhoto,
        infoPanelHeight = infoPanelHeight,
        onPreviousPhoto = onPreviousPhoto,
        onNextPhoto = onNextPhoto,
        toolbarTitle = toolbarTitle,
        toastMessage = toastMessage,
        onClearToast = onClearToast,
        modifier = modifier,
    )
}

/** The album host's viewer: album actions come from [callbacks], timeline lookups and add-to-album from [timelineCallbacks]. */
@Composable
internal fun TimelinePhotoViewerScreen(
    photos: List<TimelinePhoto>,
    initialPhotoId: Long?,
    photoViewerContext: PhotoViewerContext,
    albumId: String?,
    callbacks: AlbumPhotoViewerCallbacks,
    toastMessage: String?,
    onClearToast: () -> Unit,
    onBack: () -> Unit,
    timelineCallbacks: TimelinePhotoViewerCallbacks = TimelinePhotoViewerCallbacks(),
) {
    // The album host's nearby and jump-to-timeline callbacks replace the timeline ones, and the
    // album's photos serve as both lookup lists, so cluster lookups see only album photos.
    PhotoViewerContent(
        photos = photos,
        initialPhotoId = initialPhotoId,
        context = photoViewerContext,
        onDismiss = onBack,
        callbacks = timelineCallbacks.copy(
            onOpenNearby = callbacks.onOpenNearby,
            onJumpToTimeline = callbacks.onJumpToTimeline,
        ),
        albumCallbacks = callbacks,
        lookupPhotos = photos,
        timelineLookupPhotos = photos,
        heroOrigin = null,
        preferDuplicateCluster = false,
        placeScopeForPhoto = { null },
        infoPanelHeight = 0f,
        onPreviousPhoto = null,
        onNextPhoto = null,
        toolbarTitle = null,
        toastMessage = toastMessage,
        onClearToast = onClearToast,
        modifier = Modifier,
    )
}

/**
 * chromeVisible and showInfo are held here rather than per page, so they persist across swipes.
 */
@Composable
private fun PhotoViewerContent(
    photos: List<TimelinePhoto>,
    initialPhotoId: Long?,
    context: PhotoViewerContext,
    onDismiss: () -> Unit,
    callbacks: TimelinePhotoViewerCallbacks,
    albumCallbacks: AlbumPhotoViewerCallbacks?,
    lookupPhotos: List<TimelinePhoto>,
    timelineLookupPhotos: List<TimelinePhoto>,
    heroOrigin: PhotoViewerHeroOrigin?,
    preferDuplicateCluster: Boolean,
    placeScopeForPhoto: (Long) -> PhotoViewerPlaceScope?,
    infoPanelHeight: Float,
    onPreviousPhoto: (() -> Unit)?,
    onNextPhoto: (() -> Unit)?,
    toolbarTitle: String?,
    toastMessage: String?,
    onClearToast: () -> Unit,
    modifier: Modifier,
) {
    // With no photos nothing is drawn, which keeps every later photos[...] lookup and the
    // coerceIn(0, lastIndex) in range.
    if (photos.isEmpty()) return
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // An initialPhotoId that is null or absent gives -1, which is raised to page 0.
    val startIndex = photos.indexOfFirst { it.id == initialPhotoId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = startIndex) { photos.size }
    val (heroProgress, dismissWithHero) = rememberPhotoViewerHeroTransition(heroOrigin, onDismiss)
    val (dismissState, dismissModifier) = rememberPhotoViewerDismissState(
        enabled = true,
        horizontalScrollInProgress = pagerState.isScrollInProgress,
        onDismiss = onDismiss,
    )
    var chromeVisible by remember { mutableStateOf(true) }
    var showInfo by remember { mutableStateOf(false) }
    val sharingInProgress = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Lets the toast effect below call the newest onClearToast without restarting when the host
    // passes a new lambda.
    val latestOnClearToast by rememberUpdatedState(onClearToast)

    // System back takes the same hero dismissal as the top-bar back button.
    BackHandler { scope.launch { dismissWithHero() } }

    // The shown photo follows the pager; a photo that left the list moves to its nearest neighbour.
    val currentPhoto = photos[pagerState.currentPage.coerceIn(0, photos.lastIndex)]
    // Re-syncs when the host changes the selection or the list. Example: if the photos are
    // reordered so id 42 moves from page 3 to page 5, the pager jumps to 5; an id no longer
    // present leaves the page where it is.
    LaunchedEffect(initialPhotoId, photos) {
        val index = photos.indexOfFirst { it.id == initialPhotoId }
        if (index >= 0 && index != pagerState.currentPage) pagerState.scrollToPage(index)
    }
    // Swipes report their direction to hosts that page through their own list.
    var lastPage by remember { mutableStateOf(pagerState.currentPage) }
    // Comparing with the previous page turns any page change into a direction, including a
    // scrollToPage from the sync effect above. Moving from 3 to 4 calls onNextPhoto, and moving
    // from 4 to 2 calls onPreviousPhoto once; the first run sees equal pages and calls nothing.
    LaunchedEffect(pagerState.currentPage) {
        val page = pagerState.currentPage
        if (page < lastPage) onPreviousPhoto?.invoke() else if (page > lastPage) onNextPhoto?.invoke()
        lastPage = page
    }
    // showSnackbar suspends until the snackbar is dismissed, so the host is asked to clear the
    // message only after it has been shown; a null message does nothing.
    LaunchedEffect(toastMessage) {
        val message = toastMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        latestOnClearToast()
    }

    // Remembered per current photo and lookup lists. A cluster with fewer than two members counts
    // as none, so a lone photo gets no filmstrip and no cluster actions.
    val activeCluster = remember(currentPhoto, lookupPhotos, timelineLookupPhotos, preferDuplicateCluster) {
        PhotoViewerClusterMode.resolveActiveCluster(
            currentPhoto = currentPhoto,
            lookupPhotos = lookupPhotos,
            preferDuplicateCluster = preferDuplicateCluster,
            duplicateLookupPhotos = timelineLookupPhotos,
        )?.takeIf { it.members.size >= 2 }
    }
    // Evaluated on every recomposition; its result also keys the place-name state below.
    val placeScope = placeScopeForPhoto(currentPhoto.id)
    val placeName by produceState<String?>(null, currentPhoto.id, placeScope) {
        // A place scope's display name wins; otherwise the host resolver is tried, and a thrown
        // exception leaves the place name null.
        value = placeScope?.displayName ?: runCatching { callbacks.resolvePlaceName(currentPhoto) }.getOrNull()
    }
    val fingerprint by produceState(currentPhoto.serverFingerprintId, currentPhoto.id) {
        value = currentPhoto.serverFingerprintId
        // A stored fingerprint is used as is; a null or blank one is looked up by id, with
        // failures mapped to null, which turns off every fingerprint-gated album action.
        if (value.isNullOrBlank()) value = runCatching { callbacks.resolveFingerprintId(currentPhoto.id) }.getOrNull()
    }

    // Photos in this list are scrolled to with animation; an id outside the list is handed to the
    // host's onNavigateToPhoto instead.
    fun navigateTo(photoId: Long) {
        val index = photos.indexOfFirst { it.id == photoId }
        if (index >= 0) {
            scope.launch { pagerState.animateScrollToPage(index) }
        } else {
            callbacks.onNavigateToPhoto(photoId)
        }
    }

    // The black backdrop fades with the dismiss drag through backgroundAlpha, and the hero layer
    // animates the whole viewer with heroProgress.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = dismissState.backgroundAlpha))
            .photoViewerHeroLayer(heroProgress.value, heroOrigin),
    ) {
        // Keying pages by photo id keeps each page's state attached to its photo when the list
        // changes.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .then(dismissModifier)
                .graphicsLayer { translationY = dismissState.offsetY },
            key = { page -> photos[page].id },
        ) { page ->
            val photo = photos[page]
            if (photo.isVideo) {
                // Only the current page is marked active, so neighbouring pages composed off
                // screen get isActive false.
                TimelineVideoPlayerPage(photo = photo, isActive = page == pagerState.currentPage)
            } else {
                ZoomablePhoto(photo = photo, onTap = { chromeVisible = !chromeVisible })
            }
        }

        // Toggled by taps on still photos; video pages are given no tap handler here.
        if (chromeVisible) {
            val lines = PhotoViewerMetadataFormatter.topBarLines(currentPhoto, placeName)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { scope.launch { dismissWithHero() } }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.timeline_cd_back),
                        tint = Color.White,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = toolbarTitle ?: lines.primary,
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Example: with toolbarTitle set, the first row shows that title and the
                    // photo's primary line drops to the second row; without it, the primary and
                    // secondary lines show as usual, and a null secondary omits the row.
                    val secondary = if (toolbarTitle != null) lines.primary else lines.secondary
                    secondary?.let {
                        Text(
                            text = it,
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .navigationBarsPadding(),
            ) {
                // The place panel needs both a scope and a positive height, and that height is
                // used directly as dp.
                if (placeScope != null && infoPanelHeight > 0f) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(infoPanelHeight.dp)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Text(placeScope.displayName, color = Color.White, style = MaterialTheme.typography.titleSmall)
                        // Shows only the scope's member count as a bare number.
                        Text("${placeScope.memberIds.size}", color = Color.White.copy(alpha = 0.8f))
                    }
                }
                // The filmstrip's remove action passes navigateTo as the stay callback, so after
                // detaching, the viewer moves to whichever id the host passes back.
                activeCluster?.let { cluster ->
                    PhotoViewerClusterFilmstrip(
                        cluster = cluster,
                        currentPhotoId = currentPhoto.id,
                        onSelectPhoto = ::navigateTo,
                        actions = PhotoViewerClusterFilmstripActions(
                            onSetAsCover = callbacks.onSetBurstRepresentative,
                            onRemoveFromScene = { id -> callbacks.onDetachFromScene(id) { stayId -> navigateTo(stayId) } },
                        ),
                    )
                }
                val fold = foldPrimaryButtonState(currentPhoto, context)
                // albumCanRemove is true only when a fingerprint exists and the album callbacks
                // report it removable; without album callbacks it is false.
                PhotoViewerBottomBar(
                    state = PhotoViewerBottomBarState(
                        photo = currentPhoto,
                        activeCluster = activeCluster,
                        foldButtonLabel = stringResource(fold.labelRes),
                        foldButtonIcon = fold.icon,
                        foldButtonEnabled = fold.enabled,
                        viewerContext = context,
                        albumCanRemove = fingerprint?.let { albumCallbacks?.canRemoveFromAlbum?.invoke(it) } == true,
                        albumCanSetCover = albumCallbacks?.canSetAlbumCover == true,
                    ),
                    actions = viewerBottomBarActions(
                        photo = currentPhoto,
                        context = context,
                        cluster = activeCluster,
                        fingerprint = fingerprint,
                        callbacks = callbacks,
                        albumCallbacks = albumCallbacks,
                        onShare = {
                            if (!sharingInProgress.value) {
                                // The in-progress flag skips taps while a share is marked running,
                                // and the photo shared is the one that was current when this
                                // composition ran.
                                scope.launch { shareFromBottomBar(sharingInProgress, appContext, currentPhoto) }
                            }
                        },
                        onInfo = { showInfo = true },
                        onStay = ::navigateTo,
                    ),
                )
            }
        }

        // Sits 96 dp up from the bottom edge, whether or not the chrome is shown.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 96.dp),
        )
    }

    // Drawn after the Box, so the sheet describes whichever photo is current and closes only
    // through its own dismiss.
    if (showInfo) {
        PhotoInfoSheet(
            photo = currentPhoto,
            cluster = activeCluster,
            onDismiss = { showInfo = false },
        )
    }
}

/** One still photo, pinch-zoomable between the viewer's scale limits; a tap toggles the chrome. */
@Composable
private fun ZoomablePhoto(photo: TimelinePhoto, onTap: () -> Unit) {
    // Zoom and pan reset whenever the page shows a different photo id.
    var scale by remember(photo.id) { mutableFloatStateOf(1f) }
    var offset by remember(photo.id) { mutableStateOf(Offset.Zero) }
    // Only encrypted remote share previews need decryption. They start with an empty uri, so
    // nothing is drawn until resolveDisplayUri supplies one.
    val needsDecrypt = photo.shareCrypto != null && photo.isRemoteSharePreview
    val appContext = LocalContext.current.applicationContext
    val resolvedUri = remember(photo.id) { mutableStateOf(if (needsDecrypt) "" else photo.uri) }
    LaunchedEffect(photo.id) { resolveDisplayUri(needsDecrypt, photo, appContext, resolvedUri) }
    // Each pinch multiplies the scale by the gesture's zoom and clamps it to the viewer's limits.
    // Pan accumulates only while the scale is above 1; at or below 1 the offset snaps to zero, so
    // a photo at rest stays centred.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(photo.id) { detectTapGestures(onTap = { onTap() }) }
            .photoViewerTransformGestures(
                scaleProvider = { scale },
                onTransform = { pan, zoom ->
                    scale = (scale * zoom).coerceIn(PhotoViewerPinchZoom.MIN_SCALE, PhotoViewerPinchZoom.MAX_SCALE)
                    offset = if (scale > 1f) offset + pan else Offset.Zero
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (resolvedUri.value.isNotEmpty()) {
            AsyncImage(
                model = resolvedUri.value,
                contentDescription = photo.displayName,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales around the layer's centre by default, so zoom grows
                        // from the middle of the photo.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
            )
        }
    }
    // A pinch that ends below 1x springs back rather than leaving the photo shrunk.
    LaunchedEffect(scale < 1f) {
        // The effect is keyed on the boolean, so it runs only when the scale crosses below 1, not
        // on every scale change.
        if (scale < 1f) {
            scale = 1f
            offset = Offset.Zero
        }
    }
}

/**
 * Maps the viewer's callbacks onto the bottom bar: an action is offered only when its callback is
 * set and the photo, its cluster and the context allow it.
 */
private fun viewerBottomBarActions(
    photo: TimelinePhoto,
    context: PhotoViewerContext,
    cluster: PhotoViewerClusterMode.ActiveCluster?,
    fingerprint: String?,
    callbacks: TimelinePhotoViewerCallbacks,
    albumCallbacks: AlbumPhotoViewerCallbacks?,
    onShare: () -> Unit,
    onInfo: () -> Unit,
    onStay: (Long) -> Unit,
): PhotoViewerBottomBarActions {
    val id = photo.id
    val isScene = cluster?.kind == PhotoViewerClusterMode.FilmstripKind.Scene
    val isDuplicate = cluster?.kind == PhotoViewerClusterMode.FilmstripKind.Duplicate
    val hasPlace = photo.latitude != null && photo.longitude != null
    // The album host's nearby callback takes priority, and either is offered only when both
    // coordinates exist, which the later !! assertions rely on.
    val openNearby = (albumCallbacks?.onOpenNearby ?: callbacks.onOpenNearby)
        ?.takeIf { hasPlace }
        ?.let { open -> { open(photo.latitude!!, photo.longitude!!) } }
    // Album actions require a known fingerprint, so every fingerprint!! inside an album?. branch
    // runs only after this null check.
    val album = albumCallbacks?.takeIf { fingerprint != null }
    // How onAddToAlbum resolves: with album callbacks and a fingerprint, it appears only if
    // canAddToAlbum allows and the timeline onAddToAlbum exists. With no album callbacks, it needs
    // just that callback and a fingerprint. Album callbacks without a fingerprint yield null.
    return PhotoViewerBottomBarActions(
        onShare = onShare,
        onAddToAlbum = album?.takeIf { it.canAddToAlbum(fingerprint!!) }?.let { callbacks.onAddToAlbum }?.let { add -> { add(id, fingerprint!!) } }
            ?: callbacks.onAddToAlbum?.takeIf { albumCallbacks == null && fingerprint != null }?.let { add -> { add(id, fingerprint!!) } },
        onInfo = onInfo,
        onFoldPrimary = {
            when (viewerFoldPrimaryMode(photo, context)) {
                ViewerFoldPrimaryMode.MoveToFolded -> callbacks.onMarkAsFolded(id)
                ViewerFoldPrimaryMode.KeepInPhotos -> callbacks.onMarkAsPhoto(id)
                // A null mode leaves the fold button with a no-op tap.
                null -> Unit
            }
        },
        onSetAsSceneCover = if (isScene && cluster?.representativeId != id) {
            { callbacks.onSetBurstRepresentative(id) }
        } else {
            // Scene cover is offered only to non-representative members of a Scene cluster, while
            // the removal that follows applies to every Scene member.
            null
        },
        onRemoveFromScene = if (isScene) {
            { callbacks.onDetachFromScene(id, onStay) }
        } else {
            null
        },
        onNotDuplicate = if (isDuplicate) {
            { callbacks.onMarkNotDuplicate(id) }
        } else {
            // Not-duplicate is offered only inside a Duplicate cluster. Print preparation, which
            // follows, goes through the album by fingerprint when one is available and otherwise
            // through the timeline queue with this id.
            null
        },
        onPreparePrint = album?.let { { it.onAddToPrintQueue(fingerprint!!) } } ?: { callbacks.onAddToPrintQueue(listOf(id)) },
        onMarkExternalPrint = { callbacks.onMarkExternalPrint(listOf(id)) },
        onHide = if (!photo.effectiveIsHidden) {
            { callbacks.onHide(id) }
        } else {
            // Exactly one of hide and unhide is set, chosen by effectiveIsHidden.
            null
        },
        onUnhide = if (photo.effectiveIsHidden) {
            { callbacks.onUnhide(id) }
        } else {
            // The person, memoir, jump and unbind actions below bind this photo or its id to
            // whichever host callbacks are set.
            null
        },
        onDeleteFromLibrary = callbacks.onDeleteFromLibrary?.let { delete -> { delete(id) } },
        onRemoveFromAlbum = album?.takeIf { it.canRemoveFromAlbum(fingerprint!!) }?.let { { it.onRemoveFromAlbum(fingerprint!!) } },
        onSetAlbumCover = album?.takeIf { it.canSetAlbumCover }?.let { { it.onSetAlbumCover(fingerprint!!) } },
        onOpenNearby = openNearby,
        onSetAsPersonCover = callbacks.onSetAsPersonCover?.let { set -> { set(id) } },
        setAsPersonCoverLabel = callbacks.setAsPersonCoverLabel,
        onNotThisPerson = callbacks.onNotThisPerson?.let { reject -> { reject(id) } },
        notThisPersonLabel = callbacks.notThisPersonLabel,
        onRequestOriginal = album?.takeIf { it.canRequestOriginal(fingerprint!!) }?.let { { it.onRequestOriginal(fingerprint!!) } },
        originalAccess = album?.originalAccess?.invoke(fingerprint!!) ?: com.sysatra.feature.shared.PhotoViewerOriginalAccess.NotApplicable,
        onSaveOriginal = album?.let { { it.onSaveOriginal(fingerprint!!) } },
        isMemoirFirstScreenPhoto = callbacks.isMemoirFirstScreenPhoto?.invoke(id),
        onSetAsMemoirFirstScreen = callbacks.onSetAsMemoirFirstScreen?.let { set -> { set(id) } },
        onMoveToMemoirCandidates = callbacks.onMoveToMemoirCandidates?.let { move -> { move(id) } },
        onJumpToTimeline = callbacks.onJumpToTimeline?.let { jump -> { jump(photo) } },
        onUnbind = callbacks.onUnbind?.let { unbind -> { unbind(photo) } },
        unbindLabel = callbacks.unbindLabel,
    )
}
