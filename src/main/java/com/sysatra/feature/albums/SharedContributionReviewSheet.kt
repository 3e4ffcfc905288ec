/*
 * Shows a full-height modal bottom sheet that steps through pending shared-album contributions one
 * at a time, or a completion screen once none remain. The caller owns all state. It passes in the
 * pending list, the current index, the submit flag and an optional error, and it gets the Remove,
 * Advance and Dismiss events that change them. While isSubmitting is true, the close button, the
 * Remove and Next/Finish buttons, the completion Finish button and the outside-tap dismissal are
 * all switched off. The index is clamped on every render, so a stale or out-of-range value still
 * shows a real entry.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton
import com.sysatra.feature.common.PhotoGridThumbnail
import kotlin.math.roundToInt

/**
 * Only pendingEntries drives what is shown. The Next/Finish button and the completion Finish
 * button both call onAdvance, so the caller must tell "next entry" from "submit" by its own state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedContributionReviewSheet(
    entries: List<SharedContributionReviewEntry>,
    pendingEntries: List<SharedContributionReviewEntry>,
    index: Int,
    isSubmitting: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onRemoveCurrent: () -> Unit,
    onAdvance: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With skipPartiallyExpanded set, the sheet opens straight to its expanded height and has no
    // half-open state for the photo card to be cut off in.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swipe and outside-tap dismissals pass through this guard and are ignored while a submit is
    // in flight. This matches the disabled close button below.
    ModalBottomSheet(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                // The button sits at the start edge and the title is centred in the same Box. The
                // title stays centred on the sheet no matter how wide the button is.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isSubmitting,
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(SharedContributionCopy.reviewCloseRes()),
                        tint = SysaTraColors.textPrimary,
                    )
                }
                Text(
                    text = stringResource(SharedContributionCopy.reviewNavTitleRes()),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                    modifier = Modifier.align(Alignment.Center),
                )
            }

            // An empty list needs its own branch: in the else branch lastIndex would be -1, and
            // coerceIn(0, -1) throws because its minimum is greater than its maximum.
            if (pendingEntries.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        text = stringResource(SharedContributionCopy.reviewAllDoneRes()),
                        style = MaterialTheme.typography.titleLarge,
                        color = SysaTraColors.textPrimary,
                    )
                    SysaTraPrimaryButton(onClick = onAdvance, enabled = !isSubmitting) {
                        Text(stringResource(SharedContributionCopy.reviewFinishRes()))
                    }
                }
            } else {
                // Clamping keeps a stale index in range after entries are removed. For example,
                // index 5 with 3 pending entries becomes 2, and a negative index becomes 0.
                val currentIndex = index.coerceIn(0, pendingEntries.lastIndex)
                val entry = pendingEntries[currentIndex]
                // isLast is true only for the final clamped position, so the clamped index 2 of 3
                // shows Finish instead of Next.
                val isLast = currentIndex >= pendingEntries.lastIndex

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The counter is one-based. Clamped index 0 of 3 pending entries passes the
                    // arguments 1 and 3 to the progress string.
                    Text(
                        text = stringResource(
                            SharedContributionCopy.reviewProgressRes(),
                            currentIndex + 1,
                            pendingEntries.size,
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = SysaTraColors.textSecondary,
                    )

                    // Thumbnail is requested at the card's on-screen pixel width.
                    val density = LocalDensity.current
                    // The 48dp taken off matches the 24dp horizontal padding on each side of this
                    // Column. On a 360dp screen at density 2.0, that gives 312dp, or 624px.
                    val configuration = LocalConfiguration.current
                    // The result is rounded to whole pixels and kept at 1 or more, so a screen
                    // narrower than 48dp never yields a zero or negative size.
                    val widthPx = with(density) {
                        (configuration.screenWidthDp.dp - 48.dp).toPx()
                    }.roundToInt().coerceAtLeast(1)

                    // The card keeps a fixed 3:4 portrait shape at full width. The clip rounds the
                    // corners of both the thumbnail and the placeholder.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(3f / 4f)
                            .clip(RoundedCornerShape(16.dp)),
                    ) {
                        val uri = entry.displayUri
                        if (uri != null) {
                            // The entry's shareCrypto and cacheKey are passed along with the URI
                            // and the computed pixel width, so the thumbnail gets everything it
                            // needs for this entry.
                            PhotoGridThumbnail(
                                uri = uri,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                cellSizePx = widthPx,
                                shareCrypto = entry.shareCrypto,
                                shareStableCacheKey = entry.cacheKey,
                            )
                        } else {
                            // When the entry has no display URI, a plain box in the border colour
                            // fills the card so the layout and the badge keep their place.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(SysaTraColors.border),
                            )
                        }

                        // Padding is applied after the alignment, so the badge sits 10dp in from
                        // the card's top-start corner.
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = Color(0xFF3A3A3C),
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(10.dp),
                        ) {
                            Text(
                                text = stringResource(SharedContributionCopy.newPhotoBadgeRes()),
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            )
                        }
                    }

                    // The error appears between the photo and the buttons, and only while the
                    // caller supplies a non-null message.
                    if (errorMessage != null) {
                        Text(
                            text = errorMessage,
                            style = MaterialTheme.typography.labelMedium,
                            color = SysaTraColors.error,
                        )
                    }

                    // Both buttons take weight 1f, so they split the row evenly after the 12dp
                    // gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The buttons get their arguments by position: the callback, the modifier,
                        // the enabled flag, then 48 and true. Any change to those shared design
                        // buttons' parameter order must be made here too.
                        SysaTraSecondaryOutlinedButton(
                            onRemoveCurrent,
                            Modifier.weight(1f),
                            !isSubmitting,
                            48,
                            true,
                        ) {
                            Text(stringResource(SharedContributionCopy.reviewRemoveRes()))
                        }

                        SysaTraPrimaryButton(
                            onAdvance,
                            Modifier.weight(1f),
                            !isSubmitting,
                            48,
                            true,
                        ) {
                            // While submitting, a spinner replaces the label inside the disabled
                            // button. Its colour is the sheet background, so it contrasts with the
                            // primary fill.
                            if (isSubmitting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.padding(4.dp),
                                    color = SysaTraColors.background,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                // The label switches to Finish on the last pending entry. It uses
                                // the same string as the completion screen's button.
                                Text(
                                    if (isLast) {
                                        stringResource(SharedContributionCopy.reviewFinishRes())
                                    } else {
                                        stringResource(SharedContributionCopy.reviewNextRes())
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
