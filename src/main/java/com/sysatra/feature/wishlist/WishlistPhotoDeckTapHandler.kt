/*
 * Turns a tap on a deck zone into a call to handleTap. The call carries the prompt, deck,
 * playback, notice, queue, stage, peeking and visited-deck state that handleTap needs. The handler
 * is a plain function of the zone, so it fits any parameter of type (WishlistPhotoDeckTapZone) ->
 * Unit.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeck
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckTapZone
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * committing, both boundary strings and mode are plain values fixed when the handler is built, so
 * a change to them only takes effect through a new handler. The state holders are read when each
 * tap arrives.
 */
private class WishlistPhotoDeckTapHandler(
  private val committing: Boolean,
  private val prompt: MutableState<LibraryPrompt?>,
  private val deck: MutableState<WishlistPhotoDeck>,
  private val playing: MutableState<WishlistGpsStill?>,
  private val noticeJob: MutableState<Job?>,
  private val notice: MutableState<DeckNotice?>,
  private val places: MutableState<WishlistPhotoPlaceQueue>,
  private val scope: CoroutineScope,
  private val stage: MutableState<DeckStage>,
  private val peeking: MutableState<Boolean>,
  private val visitedDecks: SnapshotStateMap<String, WishlistPhotoDeck>,
  private val currentSource: State<WishlistPhotoDeckSource>,
  private val boundaryLast: String,
  private val boundaryFirst: String,
  private val mode: WishlistPhotoDeckMode,
) : (WishlistPhotoDeckTapZone) -> Unit {
  /**
   * The zone goes last, after all the captured state.
   */
  override fun invoke(zone: WishlistPhotoDeckTapZone) = handleTap(
    committing, prompt, deck, playing, noticeJob, notice, places, scope, stage, peeking,
    visitedDecks, currentSource, boundaryLast, boundaryFirst, mode, zone,
  )
}
