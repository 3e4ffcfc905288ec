/*
 * Returns a suspend block, usable with launch or LaunchedEffect, that animates the lazy list to
 * item index 0.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionNaming")
internal fun ScrollListToTop(listState: LazyListState): suspend CoroutineScope.() -> Unit =
    {
        listState.animateScrollToItem(0)
    }
