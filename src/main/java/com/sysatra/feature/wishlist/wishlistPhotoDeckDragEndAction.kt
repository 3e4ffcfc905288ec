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
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckRunTally
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * `WishlistPhotoDeckDialog`'s drag-end handler, bound to its state as a no-argument callback.
 */
internal fun wishlistPhotoDeckDragEndAction(
    committing: Boolean,
    drag: Animatable<Offset, AnimationVector2D>,
    commitPx: Float,
    dismissPx: Float,
    prompt: MutableState<LibraryPrompt?>,
    scope: CoroutineScope,
    deck: MutableState<WishlistPhotoDeck?>,
    places: MutableState<WishlistPhotoPlaceQueue?>,
    flying: MutableState<Boolean>,
    linkTitle: String,
    linkFailed: String,
    flyOutPx: Float,
    currentSource: State<WishlistPhotoDeckSource?>,
    failure: MutableState<Pair<String, String>?>,
    tally: MutableState<WishlistPhotoDeckRunTally>,
    prefs: SharedPreferences,
    coachSeen: MutableState<Boolean>,
    noticeJob: MutableState<Job?>,
    notice: MutableState<DeckNotice?>,
    visitedDecks: SnapshotStateMap<String, WishlistPhotoDeck>,
    stage: MutableState<DeckStage>,
    mode: WishlistPhotoDeckMode,
    transitionJob: MutableState<Job?>,
    context: Context,
    onClose: () -> Unit,
    persisting: MutableState<Boolean>,
    peeking: MutableState<Boolean>,
): () -> Unit = {
    handleDragEnd(
        committing = committing,
        drag = drag,
        commitPx = commitPx,
        dismissPx = dismissPx,
        prompt = prompt,
        scope = scope,
        deck = deck,
        places = places,
        flying = flying,
        linkTitle = linkTitle,
        linkFailed = linkFailed,
        flyOutPx = flyOutPx,
        currentSource = currentSource,
        failure = failure,
        tally = tally,
        prefs = prefs,
        coachSeen = coachSeen,
        noticeJob = noticeJob,
        notice = notice,
        visitedDecks = visitedDecks,
        stage = stage,
        mode = mode,
        transitionJob = transitionJob,
        context = context,
        onClose = onClose,
        persisting = persisting,
        peeking = peeking,
    )
}
