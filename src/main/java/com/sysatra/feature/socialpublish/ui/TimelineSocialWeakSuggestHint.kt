/*
 * Shows a dismissible suggestion card on the timeline built from a PublishRecommendation: a
 * tappable block that opens photo selection, an optional learn-style link, and a small close
 * button. The card is wrapped in a private swipe container. That container owns the swipe state
 * and sends a swipe in either direction to the same onDismiss the close button uses. Screen-reader
 * users reach that callback too, through a custom accessibility action. All visible text comes
 * from string resources, chosen by PublishRecommendationCopy or by the recommendation's primary
 * platform.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import com.sysatra.feature.socialpublish.domain.PublishRecommendationCopy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics

/** 时间线顶部的弱建议横幅：选择照片、可选的学习风格入口与关闭按钮，支持滑动关闭 */
@Composable
fun TimelineSocialWeakSuggestHint(
    recommendation: PublishRecommendation,
    showLearnStyle: Boolean,
    onSelectPhotos: () -> Unit,
    onDismiss: () -> Unit,
    onLearnStyle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the swipe target, and the dismiss string resolved here becomes the name of
    // the accessibility action the wrapper adds.
    TimelineBannerSwipeDismiss(
        swipeToDismissA11y = stringResource(R.string.social_weak_suggest_dismiss),
        onDismiss = onDismiss,
        modifier = modifier,
    ) {
        val shape = RoundedCornerShape(12.dp)
        // The padding comes before the Surface draws its shape and border, so the card sits 16dp
        // in from each side with a 4dp gap below it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 4.dp),
            color = SysaTraColors.surface,
            shape = shape,
            border = BorderStroke(0.5.dp, SysaTraColors.border.copy(alpha = 0.55f)),
        ) {
            // Top alignment keeps the close button level with the first text line when the
            // rationale wraps to several lines.
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight makes this column take all the width left after the fixed 28dp close box,
                // so long text wraps instead of pushing the button out of view.
                Column(modifier = Modifier.weight(1f)) {
                    // The icon, title, platform name, rationale and action label form one click
                    // target, so a tap on any of them calls onSelectPhotos.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onSelectPhotos),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The icon is decorative, with no content description, so screen readers
                        // skip it; the 1dp top padding inside its 12dp size shifts the glyph down
                        // toward the title's first line.
                        Icon(
                            imageVector = Icons.Filled.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier
                                .size(12.dp)
                                .padding(top = 1.dp),
                            tint = SysaTraColors.primary,
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = stringResource(PublishRecommendationCopy.weakSuggestCardTitleRes()),
                                    color = SysaTraColors.textPrimary,
                                    style = TimelineWeakSuggestUiSpec.titleTextStyle,
                                )
                                // The spacer takes the free width and pushes the platform short
                                // name to the row's right edge.
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = stringResource(recommendation.primaryPlatform.displayShortNameRes()),
                                    color = SysaTraColors.textSecondary,
                                    style = TimelineWeakSuggestUiSpec.secondaryTextStyle,
                                )
                            }
                            // This is the only line whose text depends on the recommendation's
                            // contents; PublishRecommendationCopy maps it to a resource id.
                            Text(
                                text = stringResource(PublishRecommendationCopy.localizedRationaleRes(recommendation)),
                                color = SysaTraColors.textSecondary,
                                modifier = Modifier.padding(top = 3.dp),
                                style = TimelineWeakSuggestUiSpec.secondaryTextStyle,
                            )
                            // Although styled as an action, this label has no click handler of its
                            // own and relies on the enclosing clickable row.
                            Text(
                                text = stringResource(PublishRecommendationCopy.weakSuggestSelectPhotosActionRes()),
                                color = SysaTraColors.primary,
                                modifier = Modifier.padding(top = 3.dp),
                                style = TimelineWeakSuggestUiSpec.actionTextStyle,
                            )
                        }
                    }

                    // This link sits outside the select-photos row, so its tap reaches only
                    // onLearnStyle; the 20dp start inset equals the 12dp icon plus the 8dp gap,
                    // lining it up with the text above.
                    if (showLearnStyle) {
                        Text(
                            text = stringResource(PublishRecommendationCopy.weakSuggestLearnStyleActionRes()),
                            color = SysaTraColors.secondary,
                            modifier = Modifier
                                .padding(start = 20.dp, top = 2.dp)
                                .clickable(onClick = onLearnStyle),
                            style = TimelineWeakSuggestUiSpec.actionTextStyle,
                        )
                    }
                }
                // Remembering the interaction source keeps the same instance across
                // recompositions, so a ripple in progress is not reset.
                val bannerCloseInteraction = remember { MutableInteractionSource() }
                // The 28dp box gives a larger touch area than the 10dp icon, and the unbounded
                // ripple radius of 28 / 2 = 14dp draws a circle that just fills the box.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(
                            interactionSource = bannerCloseInteraction,
                            indication = ripple(bounded = false, radius = 28.dp / 2),
                            onClick = onDismiss,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.size(10.dp),
                        tint = SysaTraColors.textSecondary,
                    )
                }
            }
        }
    }
}

// Lets the banner be swiped away either way; screen readers get the same dismissal as a custom
// action named by swipeToDismissA11y.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimelineBannerSwipeDismiss(
    swipeToDismissA11y: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Any target other than Settled (StartToEnd or EndToStart) fires onDismiss, and returning true
    // for every value lets the swipe finish instead of snapping back.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value != SwipeToDismissBoxValue.Settled) onDismiss()
            true
        },
    )
    // The background is empty, so nothing is drawn behind the card while it slides away.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {},
        modifier = modifier.semantics {
            // The action runs the same onDismiss as a swipe and returns true to report it handled,
            // so users who cannot swipe can still dismiss the banner.
            customActions = listOf(CustomAccessibilityAction(swipeToDismissA11y) { onDismiss(); true })
        },
    ) {
        content()
    }
}
