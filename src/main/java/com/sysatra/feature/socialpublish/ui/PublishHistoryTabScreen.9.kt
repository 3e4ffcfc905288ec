package com.sysatra.feature.socialpublish.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the tap callback, then slides the row back to its resting position.
private fun swipeRowTapHandler(
    onTap: () -> Unit,
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    onSwipe: (Float) -> Unit
): () -> Unit = {
    onTap()
    scope.launch { resetSwipe(animatable, onSwipe) }
}

// Horizontal offset of the swiped row, taken from the current animation value.
private fun swipeRowOffset(
    animatable: Animatable<Float, AnimationVector1D>
): Density.() -> IntOffset = {
    IntOffset(animatable.value.roundToInt(), 0)
}

// Called when a drag ends; settles the row and asks for confirmation past the delete threshold.
private fun swipeRowDragStopped(
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    pxDelete: Float,
    onSwipe: (Float) -> Unit,
    onNeedConfirm: () -> Unit
): () -> Unit = {
    scope.launch { settleSwipe(animatable, pxDelete, onSwipe, onNeedConfirm) }
}

@Composable
private fun PublishHistoryDeleteAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole column, icon and label together, is the click target.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Shadow comes before clip so the shadow is drawn outside the circle rather than being cut
        // off by it.
        Box(
            modifier = Modifier
                .size(44.dp)
                .shadow(elevation = 2.dp, shape = CircleShape, clip = false)
                .clip(CircleShape)
                .background(color = SysaTraColors.unseenBadge),
            contentAlignment = Alignment.Center
        ) {
            // No contentDescription, because the Text label below sits in the same clickable
            // Column.
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = stringResource(id = PublishHistoryCopy.deleteRes()),
            color = SysaTraColors.textSecondary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, lineHeight = 14.sp)
        )
    }
}

/**
 * Resets the offset after a tap so the row does not stay half-swiped.
 */
private suspend fun resetSwipe(
    animatable: Animatable<Float, AnimationVector1D>,
    onSwipe: (Float) -> Unit
) {
    animatable.animateTo(targetValue = 0.0f)
    // The caller is told 0 only once the animation has finished.
    onSwipe(0.0f)
}

private suspend fun settleSwipe(
    animatable: Animatable<Float, AnimationVector1D>,
    pxDelete: Float,
    onSwipe: (Float) -> Unit,
    onNeedConfirm: () -> Unit
) {
    // Offsets are negative for a leftward swipe, so the check compares against -pxDelete. With
    // pxDelete = 120f, a value of -130f asks for confirmation and -80f does not.
    if (animatable.value <= -pxDelete) {
        // This only asks for confirmation; nothing is deleted here. It fires before the row
        // animates back.
        onNeedConfirm()
    }
    // The row returns to 0 whether or not the threshold was passed.
    animatable.animateTo(targetValue = 0.0f)
    // Runs only after animateTo completes. If the coroutine is cancelled mid-animation, animateTo
    // throws and the caller never receives the 0.
    onSwipe(0.0f)
}
