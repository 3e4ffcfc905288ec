package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job

/**
 * `WishlistPhotoDeckDialog`'s close handler, bound to its state as a no-argument callback.
 */
internal fun wishlistPhotoDeckCloseAction(
    onClose: () -> Unit,
    flying: MutableState<Boolean>,
    persisting: MutableState<Boolean>,
    peeking: MutableState<Boolean>,
    transitionJob: MutableState<Job?>,
    currentSource: State<WishlistPhotoDeckSource?>,
): () -> Unit = { close(onClose, flying, persisting, peeking, transitionJob, currentSource) }
