package com.sysatra.feature.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sysatra.core.design.components.UnseenCountBadge
import com.sysatra.core.design.components.UnseenDot

/** Unseen count badge shown on a person chip for [count] unseen photos. */
@Composable
fun PersonUnseenCountBadge(
    count: Int,
    modifier: Modifier = Modifier,
) = UnseenCountBadge(count, modifier)

/** Small dot for the "name needed" suggestion state. */
@Composable
fun PersonUnseenDot(modifier: Modifier = Modifier) = UnseenDot(modifier)
