package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Swipeable history row: the row slides left to reveal a delete action behind it.
// Only one row is open at a time; a row closes itself when another row id becomes the open one.
@Composable
private fun PublishHistorySwipeRowBody(
    snapshot: PublishHistoryRowSnapshot,
    segment: PublishTabSegment,
    enabled: Boolean,
    openRowId: String?,
    onOpenRowIdChange: (String?) -> Unit,
    onRowClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val actionWidth = 88.dp
    val actionWidthPx = with(density) { actionWidth.toPx() }
    // Keyed by row id so a composable reused for a different row starts closed instead of
    // inheriting the previous row's offset.
    val offsetX = remember(snapshot.id) { Animatable(0f) }

    // Reruns whenever the open row changes, so this row slides shut once another row, or none,
    // becomes the open one.
    LaunchedEffect(openRowId) {
        if (openRowId != snapshot.id && offsetX.value != 0f) {
            offsetX.animateTo(0f)
        }
    }

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxHeight()
                .background(SysaTraColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            PublishHistoryDeleteAction(
                onClick = {
                    onDelete()
                    scope.launch { offsetX.snapTo(0f) }
                    onOpenRowIdChange(null)
                },
            )
        }
        // Drawn after the action box so it covers it; the negative offset uncovers the action.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .clip(
                    RoundedCornerShape(
                        topEnd = if (offsetX.value < -1f) 12.dp else 0.dp,
                        bottomEnd = if (offsetX.value < -1f) 12.dp else 0.dp,
                    ),
                )
                .background(
                    if (offsetX.value < -1f) {
                        // The tint and rounded corners apply only once the row has moved more than
                        // 1px left, so a resting row draws flat.
                        SysaTraColors.border.copy(alpha = 0.28f)
                    } else {
                        SysaTraColors.surface
                    },
                )
                .pointerInput(snapshot.id, enabled, actionWidthPx) {
                    // Disabled rows get no drag handling; enabled is a key, so the gesture handler
                    // restarts when it changes.
                    if (!enabled) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // Snap open when dragged past half the action width, otherwise close.
                            scope.launch {
                                // Half the action width is the snap point; at density 2, 88dp is
                                // 176px, so releasing past -88px opens the row.
                                if (offsetX.value < -actionWidthPx / 2f) {
                                    offsetX.animateTo(-actionWidthPx)
                                    onOpenRowIdChange(snapshot.id)
                                } else {
                                    offsetX.animateTo(0f)
                                }
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                offsetX.animateTo(0f)
                                if (openRowId == snapshot.id) {
                                    onOpenRowIdChange(null)
                                }
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // Clamped so the row never moves right of its resting place or
                                // further left than the action width.
                                offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f))
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            PublishHistoryUnifiedRow(
                snapshot = snapshot,
                segment = segment,
                isDraftOrLongform = segment == PublishTabSegment.DRAFTS ||
                    snapshot.kind == PublishHistoryRowSnapshot.Kind.LONGFORM,
                enabled = enabled,
                onClick = {
                    // A tap on an open row closes it instead of opening the item.
                    scope.launch {
                        // A tap on a row that is at least half open closes it instead of opening
                        // the item.
                        if (offsetX.value <= -actionWidthPx / 2f) {
                            offsetX.animateTo(0f)
                            onOpenRowIdChange(null)
                        } else {
                            onRowClick()
                        }
                    }
                },
            )
        }
    }
}
