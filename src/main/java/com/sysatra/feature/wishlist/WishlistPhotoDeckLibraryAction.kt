/*
 * Turns the result of a library delete into deck state changes. A failed or unsupported delete
 * only sets a title and message pair on the failure state. A finished delete goes through four
 * steps: it reports the deleted photos to the current source, counts one effect on the run tally,
 * marks the coach as seen, and hands the shared drag, notice, deck and stage state to flyOut.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset

import com.sysatra.feature.wishlist.domain.WishlistPhotoDeck
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckRunTally
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Applies the outcome of a library delete. An unsupported or failed delete is reported through
 * [failure]; a finished one reports the deleted photos to the current source, records [effect] on
 * the tally and advances the deck past the deleted photos with a single fly-out.
 */
internal suspend fun performLibraryAction(
    outcome: WishlistLibraryDeleteOutcome,
    deleteTitle: String,
    deleteUnsupported: String,
    deleteFailed: String,
    effect: WishlistPhotoDeckEffect,
    advanced: WishlistPhotoDeck,
    flyOutPx: Float,
    wraps: Boolean,
    persisting: MutableState<Boolean>,
    failure: MutableState<Pair<String, String>?>,
    currentSource: State<WishlistPhotoDeckSource>,
    tally: MutableState<WishlistPhotoDeckRunTally>,
    prefs: SharedPreferences,
    coachSeen: MutableState<Boolean?>,
    drag: Animatable<Offset, AnimationVector2D>,
    flying: MutableState<Boolean?>,
    noticeJob: MutableState<Job?>,
    notice: MutableState<DeckNotice?>,
    deck: MutableState<WishlistPhotoDeck>,
    visitedDecks: SnapshotStateMap<String, WishlistPhotoDeck>,
    scope: CoroutineScope,
    stage: MutableState<DeckStage>,
    places: MutableState<WishlistPhotoPlaceQueue>,
    mode: WishlistPhotoDeckMode,
    transitionJob: MutableState<Job?>,
    context: Context,
) {
    when (outcome) {
        // Both failure branches clear persisting and leave the deck, tally and coach untouched.
        // They differ only in the message paired with deleteTitle.
        WishlistLibraryDeleteOutcome.Unsupported -> {
            persisting.value = false
            failure.value = deleteTitle to deleteUnsupported
        }
        WishlistLibraryDeleteOutcome.Failed -> {
            persisting.value = false
            failure.value = deleteTitle to deleteFailed
        }
        is WishlistLibraryDeleteOutcome.Finished -> {
            // Confirmed and unconfirmed deletes are reported separately, but the deck advances
            // only once for both.
            val gone = currentSource.value.deckPhotosDeleted(outcome.confirmed, confirmed = true) +
                currentSource.value.deckPhotosDeleted(outcome.unconfirmed, confirmed = false)
            // Cleared before the empty check, so a finished delete that removed nothing still ends
            // the persisting state.
            persisting.value = false
            // When both source calls return nothing, for example when both lists were empty,
            // nothing is counted and no fly-out runs.
            if (gone.isEmpty()) return
            // One effect is recorded per batch, whether it removed one photo or many.
            tally.value = tally.value.recording(effect)
            markCoachSeen(prefs, coachSeen)
            // Ids are compared as strings, and the hash set drops an id that appears in both the
            // confirmed and unconfirmed results.
            val goneIds = gone.map { it.toString() }.toHashSet()
            // The deck that flyOut shows next comes from advanced, settled against the deleted ids
            // rather than used as given.
            val afterGone = advanced.settleDisplayUnit(goneIds)
            // One fly-out for the whole batch.
            flyOut(
                drag = drag, flying = flying,
                noticeJob = noticeJob, notice = notice,
                deck = deck, visitedDecks = visitedDecks, scope = scope,
                stage = stage, places = places, tally = tally,
                currentSource = currentSource, mode = mode,
                transitionJob = transitionJob, context = context,
                from = Offset(0f, flyOutPx), advanced = afterGone, wraps = wraps,
            )
        }
    }
}
