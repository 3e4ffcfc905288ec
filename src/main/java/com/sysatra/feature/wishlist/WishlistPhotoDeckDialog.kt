/*
 * Runs a full-screen photo deck for the current place of the launch queue. Its cards start from
 * `launch.cards`, and the deck value advances only after a decision or an undo has been saved.
 * Each decision follows the same order: the deck computes the next deck and its effect,
 * `source.persistDeckEffect` writes that effect, and only a successful write replaces the deck.
 * While a write is running, the decide and undo buttons are disabled. Every way of closing goes
 * through `close`, which tells the source before `onClose`.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeck
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoSwipe
import kotlinx.coroutines.launch

/**
 * The photo deck of one place: deals [launch]'s cards one at a time. In [WishlistPhotoDeckMode.BindUnbound]
 * the right action binds the photo to the place and the left one rejects it; in
 * [WishlistPhotoDeckMode.ManageBound] the left action unbinds it and the right one keeps it. Each
 * decision is written through [source] and can be undone; closing tells [source] and calls [onClose].
 */
@Composable
internal fun WishlistPhotoDeckDialog(
    launch: DeckLaunch,
    source: WishlistPhotoDeckSource,
    onClose: () -> Unit,
) {
    // With no current place in the queue the function returns at once and no dialog is shown.
    val place = launch.queue.current ?: return
    val scope = rememberCoroutineScope()
    // The deck is remembered per launch, so a new DeckLaunch starts a fresh deck from its cards,
    // while recompositions with the same launch keep the progress.
    var deck by remember(launch) { mutableStateOf(WishlistPhotoDeck(launch.mode, launch.cards)) }
    // True while a write is running; the decide and undo buttons read it, so a second decision
    // can't start before the first one settles.
    var persisting by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // The failure text is resolved here during composition, because stringResource is composable
    // and can't be called inside the coroutines below.
    val linkFailed = stringResource(R.string.wishlist_photo_deck_link_failed)
    // The dismiss request, the close icon and the done button all use this, so deckClosed always
    // runs before onClose.
    val close = {
        source.deckClosed()
        onClose()
    }

    // The deck itself doesn't change until the write succeeds. If the write fails, the same card
    // stays up with the failure text, and the decision can be made again.
    fun decide(swipe: WishlistPhotoSwipe) {
        val (advanced, effect) = deck.decide(swipe)
        persisting = true
        scope.launch {
            runCatching { source.persistDeckEffect(place, effect) }
                .onSuccess { applied ->
                    deck = advanced.settleDisplayUnit(applied)
                    failure = null
                }
                .onFailure { failure = linkFailed }
            // This runs after either outcome, which turns the buttons back on whether the write
            // worked or not.
            persisting = false
        }
    }

    fun undo() {
        // When undo returns null there is nothing to undo, and no write is started.
        val (restored, reversal) = deck.undo() ?: return
        persisting = true
        scope.launch {
            // Undo goes through the same write as a decision, with undoing set and the ids to
            // restore passed along; the earlier deck comes back only if this write succeeds.
            runCatching { source.persistDeckEffect(place, reversal.effect, undoing = true, restoreIds = reversal.restoreIds) }
                .onSuccess {
                    deck = restored
                    failure = null
                }
                .onFailure { failure = linkFailed }
            persisting = false
        }
    }

    // usePlatformDefaultWidth = false lets the black deck fill the screen width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black).padding(DeckSpec.cardHorizontalPadding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.wishlist_photo_deck_title) + " · " + place.displayName,
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = close) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.wishlist_photo_deck_close), tint = Color.White)
                }
            }
            // A null card means the deck has nothing left to show, so the image area becomes a
            // done button and both decision buttons are disabled.
            val card = deck.current
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (card != null) {
                    AsyncImage(
                        model = card.uri,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().aspectRatio(DeckSpec.cardAspectRatio).background(SysaTraColors.border),
                    )
                } else {
                    TextButton(onClick = close) { Text(stringResource(R.string.wishlist_photo_deck_done)) }
                }
            }
            failure?.let { Text(it, color = SysaTraColors.error) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Only the icon and its description change with the mode; in both modes the left
                // button sends Left and the right one sends Right.
                val bindMode = launch.mode == WishlistPhotoDeckMode.BindUnbound
                IconButton(onClick = { decide(WishlistPhotoSwipe.Left) }, enabled = card != null && !persisting) {
                    Icon(
                        if (bindMode) Icons.Outlined.LocationOff else Icons.Filled.Close,
                        contentDescription = stringResource(if (bindMode) R.string.wishlist_photo_deck_reject else R.string.wishlist_photo_unbind_action),
                        tint = Color.White,
                    )
                }
                TextButton(onClick = ::undo, enabled = deck.canUndo && !persisting) {
                    // The dimmed text follows canUndo only; while a write is running the button is
                    // disabled, but its text stays white.
                    Text(stringResource(R.string.wishlist_undo), color = if (deck.canUndo) Color.White else Color.White.copy(alpha = DeckSpec.undoDisabledAlpha))
                }
                IconButton(onClick = { decide(WishlistPhotoSwipe.Right) }, enabled = card != null && !persisting) {
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = stringResource(if (bindMode) R.string.wishlist_photo_deck_bind else R.string.wishlist_photo_deck_keep),
                        tint = DeckSpec.success,
                    )
                }
            }
            // The total is decided plus remaining, so 3 decided and 5 remaining shows "3 / 8".
            Text("${deck.decidedCount} / ${deck.decidedCount + deck.remainingCount}", color = Color.White, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}
