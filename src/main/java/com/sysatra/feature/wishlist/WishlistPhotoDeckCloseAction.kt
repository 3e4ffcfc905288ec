/*
 * Wraps close and the deck's flight, persisting, peeking, transition-job and source holders into a
 * no-argument callback.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job

private class WishlistPhotoDeckCloseAction(
    private val onClose: () -> Unit,
    private val flying: MutableState<Boolean>,
    private val persisting: MutableState<Boolean>,
    private val peeking: MutableState<Boolean>,
    private val transitionJob: MutableState<Job?>,
    private val currentSource: State<WishlistPhotoDeckSource>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so close sees the state current at the
     * moment of the call.
     */
    override fun invoke() = close(
        onClose, flying, persisting, peeking, transitionJob, currentSource,
    )
}
