/*
 * Builds modal bottom sheet states and nested-scroll connections, taking their dismissal rules
 * from SysaTraSheetDismissPolicy. Both state builders skip the partially expanded stop, so a sheet
 * is either expanded or hidden. The first state refuses every move to Hidden, and the dismissible
 * one allows it only at scroll offset 0. The connections decide how much of each downward drag or
 * fling the wrapped content and its outer parents get to see.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * confirmValueChange rejects every Hidden target, so a user swipe cannot hide a sheet built with
 * this state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberSysaTraFormSheetState(): SheetState = rememberModalBottomSheetState(
    skipPartiallyExpanded = true,
    confirmValueChange = { target -> target != SheetValue.Hidden },
)

/**
 * Hidden is accepted only while the content is scrolled to its top, per
 * SysaTraSheetDismissPolicy.allowsHidden.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberSysaTraDismissibleSheetState(scrollState: ScrollState): SheetState =
    rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target ->
            target != SheetValue.Hidden ||
                SysaTraSheetDismissPolicy.allowsHidden(scrollState.value)
        },
    )

/**
 * Remembered per scrollState; onPreScroll passes every drag through untouched, so only flings are
 * affected.
 */
@Composable
fun rememberResistiveSheetDismissConnection(scrollState: ScrollState): NestedScrollConnection =
    remember(scrollState) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset = Offset.Zero

            override suspend fun onPreFling(available: Velocity): Velocity {
                // A downward fling at the top is claimed whole, so the content gets no fling. For
                // example, at offset 0 a y of 1200 returns 1200; at offset 40, or for y of -1200,
                // it returns zero.
                if (scrollState.value <= 0 && available.y > 0f) return available
                return Velocity.Zero
            }
        }
    }

/**
 * With the default canScrollBackward of true the pre-phase never consumes, leaving only the
 * post-phase rule.
 */
@Composable
fun rememberBlockContentSheetDismissConnection(
    canScrollBackward: () -> Boolean = { true },
): NestedScrollConnection {
    // The connection is remembered without keys, so reading through rememberUpdatedState makes it
    // call the latest lambda instead of the first one.
    val canScrollBackwardState = rememberUpdatedState(canScrollBackward)
    return remember {
        object : NestedScrollConnection {
            /**
             * A downward delta is taken whole before the content sees it only when the content
             * cannot scroll back. For example, y=25 at the top returns 25 and the content gets
             * none, while upward deltas pass through.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                val consumedY = SysaTraSheetDismissPolicy.consumedDownwardPreScrollY(
                    availableY = available.y,
                    canScrollBackward = canScrollBackwardState.value(),
                )
                return if (consumedY == 0f) {
                    Offset.Zero
                } else {
                    Offset(x = 0f, y = consumedY)
                }
            }

            /**
             * Any downward remainder left after the content scrolls is consumed, so outer
             * nested-scroll parents receive none of it.
             */
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                val consumedY = SysaTraSheetDismissPolicy.consumedDownwardPostScrollY(available.y)
                return if (consumedY == 0f) {
                    Offset.Zero
                } else {
                    Offset(x = 0f, y = consumedY)
                }
            }

            /**
             * Flings follow the same pre and post rules as drags, with velocity in place of
             * distance.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                val consumedY = SysaTraSheetDismissPolicy.consumedDownwardPreScrollY(
                    availableY = available.y,
                    canScrollBackward = canScrollBackwardState.value(),
                )
                return if (consumedY == 0f) {
                    Velocity.Zero
                } else {
                    Velocity(x = 0f, y = consumedY)
                }
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                val consumedY = SysaTraSheetDismissPolicy.consumedDownwardPostScrollY(available.y)
                return if (consumedY == 0f) {
                    Velocity.Zero
                } else {
                    Velocity(x = 0f, y = consumedY)
                }
            }
        }
    }
}
