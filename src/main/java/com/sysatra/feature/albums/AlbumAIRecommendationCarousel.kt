/*
 * Shows AI album recommendations on the albums home: a section header with an optional count link,
 * a horizontal pager of recommendation cards, and an undo bar that closes itself after a delay.
 * Recommendations and a media-id-to-URI map flow down into each card. User actions flow back up
 * only through the onDismiss, onViewAndCreate, onViewAll and onUndo callbacks. Apart from pager
 * position, per-card menu and scroll state, and the undo timer, no state lives here, so the caller
 * must remove a dismissed item from the list itself. The file-level opt-in lets every function
 * here use APIs marked ExperimentalFoundationApi.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.PhotoGridThumbnail
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used at full strength for the badge fill and section title, and at low alpha for the card tint
 * (0.06) and border (0.22), so all AI elements share one hue.
 */
private val AiAccent = Color(0xFF7F77DD)

@Composable
fun AlbumAIRecommendationCarousel(
    recommendations: List<AIAlbumRecommendation>,
    mediaUriById: Map<Long, String>,
    isIndexing: Boolean,
    compact: Boolean,
    onDismiss: (AIAlbumRecommendation, RecommendationDismissReason) -> Unit,
    onViewAndCreate: (AIAlbumRecommendation) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns before any state is remembered, so an empty list draws nothing, not even the
    // counter; the section header drawn by AlbumsAIRecommendationSection still appears above it.
    if (recommendations.isEmpty()) return

    // The page count is given as a lambda over recommendations.size, so the pager reads the count
    // from the list it was composed with.
    val pagerState = rememberPagerState(pageCount = { recommendations.size })
    // animateScrollToPage is a suspend function, so the click handlers need a composition-bound
    // scope to launch it in.
    val scope = rememberCoroutineScope()
    // Fixed pager height; a card taller than this scrolls inside itself, because the carousel
    // keeps AIRecommendationCard's default scrollable = true.
    val cardHeight = if (compact) 280.dp else 320.dp

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The arrow row is a later child of this Box, so it is drawn over the pager rather than
        // taking space beside it.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cardHeight),
            ) { page ->
                AIRecommendationCard(
                    recommendation = recommendations[page],
                    mediaUriById = mediaUriById,
                    isIndexing = isIndexing,
                    onDismiss = onDismiss,
                    onViewAndCreate = onViewAndCreate,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            // With a single recommendation there is nowhere to page to, so both arrows and the
            // counter below are left out.
            if (recommendations.size > 1) {
                // Spans the full width and is centered vertically over the card; the weighted
                // Spacer keeps the next arrow at the end even when the previous arrow is absent.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Hidden on the first page: with currentPage 0 there is no earlier page.
                    if (pagerState.currentPage > 0) {
                        val description = stringResource(R.string.albums_ai_carousel_prev)
                        // currentPage is read when the click happens, not when the lambda is
                        // built, so repeated taps step from wherever the pager has settled.
                        CarouselArrowButton(
                            contentDescription = description,
                            onClick = {
                                scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                            },
                        ) {
                            // The icon has no description of its own because CarouselArrowButton
                            // puts the label on the whole circle; this avoids a second spoken
                            // label.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                contentDescription = null,
                                tint = SysaTraColors.textPrimary,
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // Hidden on the last page: with 3 items and currentPage 2, the test 2 < 2
                    // fails.
                    if (pagerState.currentPage < recommendations.size - 1) {
                        val description = stringResource(R.string.albums_ai_carousel_next)
                        CarouselArrowButton(
                            contentDescription = description,
                            onClick = {
                                scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                            },
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                tint = SysaTraColors.textPrimary,
                            )
                        }
                    }
                }
            }
        }
        if (recommendations.size > 1) {
            // Pages are zero-based, so the first of three shows as "1 / 3".
            Text(
                text = "${pagerState.currentPage + 1} / ${recommendations.size}",
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * A 32dp circle with a nearly opaque surface fill, so the arrow stays readable over the card
 * behind it.
 */
@Composable
private fun CarouselArrowButton(
    contentDescription: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the touch feedback are
    // bounded by the circle.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(SysaTraColors.surface.copy(alpha = 0.92f))
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        icon()
    }
}

/**
 * Public so it can be reused outside the carousel. Pass scrollable = false when the parent already
 * scrolls vertically, because Compose does not allow nested verticalScroll in the same direction
 * with unbounded height.
 */
@Composable
fun AIRecommendationCard(
    recommendation: AIAlbumRecommendation,
    mediaUriById: Map<Long, String>,
    isIndexing: Boolean,
    onDismiss: (AIAlbumRecommendation, RecommendationDismissReason) -> Unit,
    onViewAndCreate: (AIAlbumRecommendation) -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
) {
    // Each card keeps its own menu flag, so opening the menu on one page does not affect the
    // others.
    var menuExpanded by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = AiAccent.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, AiAccent.copy(alpha = 0.22f)),
    ) {
        // padding is applied after verticalScroll, so the 16dp inset scrolls along with the
        // content instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RoundedCornerShape(percent = 50),
                    color = AiAccent,
                ) {
                    Text(
                        text = "AI",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // The Box is the anchor for the DropdownMenu, so the menu opens next to the close
                // icon.
                Box(contentAlignment = Alignment.TopStart) {
                    // The icon below is sized 44dp before its click modifier and padded 12dp after
                    // it, giving a 44dp touch target while the glyph draws in the inner 20dp.
                    val closeDescription = stringResource(R.string.albums_close)
                    // Tap dismisses for this time; long press opens further dismiss options.
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = closeDescription,
                        tint = SysaTraColors.textSecondary,
                        modifier = Modifier
                            .size(44.dp)
                            .combinedClickable(
                                onClick = {
                                    onDismiss(recommendation, RecommendationDismissReason.ThisTime)
                                },
                                onLongClick = { menuExpanded = true },
                            )
                            .padding(12.dp),
                    )
                    // Tapping outside the menu only closes it and dismisses nothing; only the item
                    // reports a Profile dismissal.
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // The menu is closed before onDismiss runs, so it does not stay open if
                        // the card is still shown afterward.
                        DropdownMenuItem(
                            text = { Text("Don't suggest this kind") },
                            onClick = {
                                menuExpanded = false
                                onDismiss(recommendation, RecommendationDismissReason.Profile)
                            },
                        )
                    }
                }
            }

            // Title and reason strings are derived from the recommendation by helper functions,
            // not read straight from a field.
            Text(
                text = albumRecommendationTitle(recommendation),
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = albumRecommendationReason(recommendation),
                color = SysaTraColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Preview ids are converted with toLong because the URI map is keyed by Long. An
                // id with no entry gets a plain placeholder of the same size, so the row keeps its
                // layout and every tile stays tappable.
                recommendation.previewMediaIds.forEach { id ->
                    val uri = mediaUriById[id.toLong()]
                    // Resolved once per preview, so every thumbnail carries the same accessibility
                    // label.
                    val thumbDescription = stringResource(RecommendationPreviewCopy.thumbA11yRes())
                    if (uri != null) {
                        PhotoGridThumbnail(
                            uri = uri,
                            contentDescription = thumbDescription,
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClickLabel = thumbDescription) {
                                    // Tapping any thumbnail does the same thing as the primary
                                    // button: it hands the whole recommendation to
                                    // onViewAndCreate.
                                    onViewAndCreate(recommendation)
                                },
                            104,
                        )
                    } else {
                        // Placeholder for a preview whose URI is not in mediaUriById; it uses the
                        // same tint as the "+N" tile.
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(SysaTraColors.border.copy(alpha = 0.35f))
                                .clickable(onClickLabel = thumbDescription) {
                                    onViewAndCreate(recommendation)
                                },
                        )
                    }
                }
                // Appears only when extraCount is positive; for example, extraCount 5 shows "+5"
                // and passes 5 into the accessibility string as its format argument.
                if (recommendation.extraCount > 0) {
                    val moreDescription = stringResource(
                        RecommendationPreviewCopy.thumbMoreA11yRes(),
                        recommendation.extraCount,
                    )
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(SysaTraColors.border.copy(alpha = 0.35f))
                            .clickable(onClickLabel = moreDescription) {
                                onViewAndCreate(recommendation)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "+${recommendation.extraCount}",
                            color = SysaTraColors.textPrimary,
                        )
                    }
                }
            }

            // Offers the same action as the tiles as one clear full-width target.
            SysaTraPrimaryButton(
                onClick = { onViewAndCreate(recommendation) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("View & create") }

            // Shows a note at the bottom of the card while isIndexing is true; nothing else in the
            // card changes during indexing.
            if (isIndexing) {
                Text(
                    text = stringResource(R.string.albums_ai_carousel_indexing),
                    color = SysaTraColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Puts a header row over the carousel. The count link appears only when the helper allows it for
 * the current list size, and tapping it calls onViewAll.
 */
@Composable
fun AlbumsAIRecommendationSection(
    recommendations: List<AIAlbumRecommendation>,
    mediaUriById: Map<Long, String>,
    isIndexing: Boolean,
    compact: Boolean,
    onDismiss: (AIAlbumRecommendation, RecommendationDismissReason) -> Unit,
    onViewAndCreate: (AIAlbumRecommendation) -> Unit,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the count link appears depends only on the list size, as decided by
    // showsViewCountLink.
    val showsViewCount = AlbumAIRecommendationHomeLogic.showsViewCountLink(recommendations.size)
    // Resolved on every composition, even when the link is hidden; it is used only for the link's
    // semantics below.
    val viewCountDescription = stringResource(
        AlbumAIRecommendationHomeCopy.viewCountA11yRes(),
        recommendations.size,
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("✨", style = MaterialTheme.typography.labelMedium)
                Text(
                    text = stringResource(AlbumAIRecommendationHomeCopy.sectionTitleRes()),
                    color = AiAccent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (showsViewCount) {
                val countLabel = stringResource(
                    AlbumAIRecommendationHomeCopy.viewCountRes(),
                    recommendations.size,
                )
                Text(
                    text = countLabel,
                    color = SysaTraColors.primary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clickable(onClick = onViewAll)
                        .semantics {
                            // Replaces the spoken text of the visible count label with the fuller
                            // description built above.
                            contentDescription = viewCountDescription
                        },
                )
            }
        }
        // No modifier is passed, so the carousel takes its default full width inside this column.
        AlbumAIRecommendationCarousel(
            recommendations = recommendations,
            mediaUriById = mediaUriById,
            isIndexing = isIndexing,
            compact = compact,
            onDismiss = onDismiss,
            onViewAndCreate = onViewAndCreate,
        )
    }
}

/**
 * A bar with a message and an Undo action that calls onDismiss by itself once the undo timeout has
 * passed.
 */
@Composable
fun RecommendationDismissUndoBar(
    message: String,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on message: a new message cancels the running timer and starts a fresh one, while
    // recompositions with the same message keep the current timer. If the bar leaves composition
    // first, the coroutine is cancelled and onDismiss is never called.
    LaunchedEffect(message) {
        delay(AlbumAIRecommendationHomeCopy.UNDO_DURATION_MS)
        onDismiss()
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        shape = RoundedCornerShape(12.dp),
        color = SysaTraColors.surface,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The message takes the remaining width, so the Undo label stays visible at the end
            // even when the message is long.
            Text(
                text = message,
                color = SysaTraColors.textPrimary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            // Tapping Undo only calls onUndo; the timer keeps running until the bar leaves
            // composition or the message changes.
            Text(
                text = stringResource(AlbumAIRecommendationHomeCopy.undoRes()),
                color = SysaTraColors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable(onClick = onUndo),
            )
        }
    }
}
