package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeck
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckRunTally
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * `WishlistPhotoDeckDialog`'s undo handler, bound to its state as a no-argument callback.
 */
internal fun wishlistPhotoDeckUndoAction(
    committing: Boolean,
    scope: CoroutineScope,
    stage: MutableState<DeckStage>,
    deck: MutableState<WishlistPhotoDeck?>,
    transitionJob: MutableState<Job?>,
    places: MutableState<WishlistPhotoPlaceQueue?>,
    persisting: MutableState<Boolean>,
    linkTitle: String,
    linkFailed: String,
    currentSource: State<WishlistPhotoDeckSource?>,
    visitedDecks: SnapshotStateMap<String, WishlistPhotoDeck>,
    tally: MutableState<WishlistPhotoDeckRunTally>,
    mode: WishlistPhotoDeckMode,
    noticeJob: MutableState<Job?>,
    notice: MutableState<DeckNotice?>,
    failure: MutableState<Pair<String, String>?>,
): () -> Unit = {
    undo(
        committing = committing,
        scope = scope,
        stage = stage,
        deck = deck,
        transitionJob = transitionJob,
        places = places,
        persisting = persisting,
        linkTitle = linkTitle,
        linkFailed = linkFailed,
        currentSource = currentSource,
        visitedDecks = visitedDecks,
        tally = tally,
        mode = mode,
        noticeJob = noticeJob,
        notice = notice,
        failure = failure,
    )
}
