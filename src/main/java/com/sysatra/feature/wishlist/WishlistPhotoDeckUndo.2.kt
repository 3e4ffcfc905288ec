package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.sysatra.feature.wishlist.domain.WishlistPhotoDeck
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckRunTally
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue

import kotlinx.coroutines.Job

/**
 * Undoes a deck transition by advancing or resuming from the queue the transition started from.
 */
internal suspend fun undoTransition(
    previousStage: DeckStage.Transition,
    visitedDecks: SnapshotStateMap<String, WishlistPhotoDeck>,
    currentSource: State<WishlistPhotoDeckSource>,
    stage: MutableState<DeckStage>,
    deck: MutableState<WishlistPhotoDeck>,
    tally: MutableState<WishlistPhotoDeckRunTally>,
    places: MutableState<WishlistPhotoPlaceQueue?>,
    mode: WishlistPhotoDeckMode,
    noticeJob: MutableState<Job?>,
    notice: MutableState<DeckNotice?>,
): Unit = advanceOrResume(
    visitedDecks = visitedDecks,
    currentSource = currentSource,
    stage = stage,
    deck = deck,
    tally = tally,
    places = places,
    mode = mode,
    noticeJob = noticeJob,
    notice = notice,
    undoQueue = previousStage.previousQueue,
)
