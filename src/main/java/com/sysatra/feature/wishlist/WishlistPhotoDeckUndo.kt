/*
 * Builds the photo deck's undo callback and defines how a deck transition is undone.
 * WishlistPhotoDeckUndo captures the stage, deck, queue, tally, notice and failure holders and the
 * two link strings, and hands them all to undo when invoked. undoTransition is the suspending
 * part. Given the transition stage being undone, it calls advanceOrResume with the same shared
 * holders and passes that stage's previousQueue as undoQueue.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeck
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckRunTally
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * committing and mode are captured as values at construction. The State and MutableState holders
 * are shared with undo, so they reflect whatever is current when invoke runs.
 */
private class WishlistPhotoDeckUndo(
  private val committing: Boolean,
  private val scope: CoroutineScope,
  private val stage: MutableState<DeckStage>,
  private val deck: MutableState<WishlistPhotoDeck>,
  private val transitionJob: MutableState<Job?>,
  private val places: MutableState<WishlistPhotoPlaceQueue>,
  private val persisting: MutableState<Boolean>,
  private val linkTitle: String,
  private val linkFailed: String,
  private val currentSource: State<WishlistPhotoDeckSource>,
  private val visitedDecks: SnapshotStateMap<String, WishlistPhotoDeck>,
  private val tally: MutableState<WishlistPhotoDeckRunTally>,
  private val mode: WishlistPhotoDeckMode,
  private val noticeJob: MutableState<Job?>,
  private val notice: MutableState<DeckNotice?>,
  private val failure: MutableState<Pair<String, String>?>,
) : () -> Unit {
  /**
   * invoke does not suspend, so suspending work such as undoTransition can only run inside a
   * coroutine. scope is the one passed down for that.
   */
  override fun invoke() = undo(
    committing, scope, stage, deck, transitionJob, places, persisting, linkTitle, linkFailed,
    currentSource, visitedDecks, tally, mode, noticeJob, notice, failure,
  )
}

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
