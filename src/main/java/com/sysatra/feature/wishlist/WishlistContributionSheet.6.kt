package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.wishlistRatingValid

// Content of the review card: rating picker, subscores, features, keyword entry with
// recent keywords, compose actions with candidate batches, and the comment field.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ReviewCardSurfaceContent(
    rating: Double,
    editable: Boolean,
    onRate: (Int) -> Unit,
    moderation: String,
    dimensions: List<WishlistPoiDimension>,
    features: List<String>,
    keywords: List<String>,
    recentKeywords: List<String>,
    needsRating: Boolean,
    session: WishlistPoiCandidateSession,
    comment: String,
    labelOf: (WishlistPoiDimension) -> String,
    dimensionValues: Map<WishlistPoiDimension, Int>,
    onSubscoreChange: (WishlistPoiDimension, Int) -> Unit,
    selectedFeatures: Set<String>,
    onFeatureSelect: (String) -> Unit,
    onFeatureDeselect: (String) -> Unit,
    keywordInput: String,
    onKeywordAdd: () -> Unit,
    onKeywordInput: (String) -> Unit,
    onKeywordSubmit: (String) -> Unit,
    keywordPlaceholder: String,
    onRecentKeywordClick: (String) -> Unit,
    onClearRecent: () -> Unit,
    onRecentKeywordSelect: (String) -> Unit,
    generating: Boolean,
    refreshing: Boolean,
    canCompose: Boolean,
    onCompose: () -> Unit,
    tagsAvailable: Boolean,
    onComposeTags: () -> Unit,
    onPreviousBatch: () -> Unit,
    onNextBatch: () -> Unit,
    onAdoptKeyword: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onCommentFocus: (String) -> Unit,
) {
                    Text(
                        text = stringResource(R.string.wishlist_poi_rate_header),
                        color = SysaTraColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The picker receives the Double rating but reports whole numbers through
                    // onRate. A fractional stored rating is only displayed, never produced, by
                    // this picker.
                    StarPicker(rating = rating, editable = editable, onRate = onRate, modifier = Modifier.align(Alignment.CenterHorizontally))
                    // Label, colour and weight all switch on the same validity check. An invalid
                    // rating shows the prompt text in the tertiary style instead of a rating
                    // label.
                    Text(
                        text = if (wishlistRatingValid(rating)) ratingLabel(rating) else stringResource(R.string.wishlist_poi_rate_prompt),
                        modifier = Modifier.fillMaxWidth(),
                        color = if (wishlistRatingValid(rating)) SysaTraColors.primary else SysaTraColors.textTertiary,
                        fontSize = 13.sp,
                        fontWeight = if (wishlistRatingValid(rating)) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                    ModerationNote(moderation = moderation)

                    // The whole subscore section, including its footer caption, is omitted when no
                    // dimensions are given.
                    if (dimensions.isNotEmpty()) {
                        SectionLabel(text = stringResource(R.string.wishlist_poi_subscore_header))
                        dimensions.forEach { dimension ->
                            SubscoreRow(
                                label = labelOf(dimension),
                                value = dimensionValues[dimension] ?: 0,
                                editable = editable,
                                onChange = { value -> onSubscoreChange(dimension, value) },
                            )
                        }
                        Caption(text = stringResource(R.string.wishlist_poi_subscore_footer))
                    }

                    // The features section and its caption are likewise hidden for an empty list.
                    if (features.isNotEmpty()) {
                        SectionLabel(text = stringResource(R.string.wishlist_poi_feature_header))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            features.forEach { feature ->
                                val selected = feature in selectedFeatures
                                // One click handler is chosen per chip from its current membership
                                // in selectedFeatures. A selected chip deselects and an unselected
                                // chip selects, so the caller's set drives the toggle.
                                SysaTraChip(
                                    selected = selected,
                                    onClick = if (selected) { { onFeatureDeselect(feature) } } else { { onFeatureSelect(feature) } },
                                    enabled = editable,
                                ) { Text(feature) }
                            }
                        }
                        Caption(text = stringResource(R.string.wishlist_poi_feature_footer))
                    }

                    SectionLabel(text = stringResource(R.string.wishlist_poi_keyword_header))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the field all width left after the add label, which
                        // keeps its intrinsic size.
                        FieldBox(modifier = Modifier.weight(1f)) {
                            TextField(
                                value = keywordInput,
                                onValueChange = onKeywordInput,
                                enabled = editable,
                                placeholder = keywordPlaceholder,
                                onSubmit = onKeywordSubmit,
                            )
                        }
                        // Clickability and alpha use the same condition, so the add label looks
                        // dimmed exactly when it cannot fire. That happens when the card is
                        // read-only or the input is blank, including whitespace only.
                        Text(
                            text = stringResource(R.string.wishlist_poi_keyword_add),
                            modifier = Modifier.clickable(enabled = editable && keywordInput.isNotBlank(), onClick = onKeywordAdd),
                            color = SysaTraColors.primaryInk.copy(alpha = if (keywordInput.isNotBlank() && editable) 1f else 0.45f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (keywords.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Deleting one of the added keyword chips reports that keyword through
                            // onRecentKeywordClick. There is no separate remove callback here.
                            keywords.forEach { keyword ->
                                SysaTraRemovableChip(
                                    label = keyword,
                                    enabled = editable,
                                    onDelete = { onRecentKeywordClick(keyword) },
                                    modifier = Modifier,
                                )
                            }
                        }
                    }

                    // The recent-keywords header and chips appear only when there is history.
                    // Clear is still blocked on a read-only card.
                    if (recentKeywords.isNotEmpty()) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.wishlist_poi_keyword_recent),
                                color = SysaTraColors.textTertiary,
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.wishlist_poi_keyword_clear),
                                modifier = Modifier.clickable(enabled = editable, onClick = onClearRecent),
                                color = SysaTraColors.textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            recentKeywords.forEach { keyword ->
                                SysaTraAssistChip(
                                    label = keyword,
                                    onClick = { onRecentKeywordSelect(keyword) },
                                    enabled = editable,
                                )
                            }
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // generating takes priority over refreshing when choosing the label. If
                        // both are true, the generating text is shown.
                        ComposeButton(
                            label = when {
                                generating -> stringResource(R.string.wishlist_poi_compose_generating)
                                refreshing -> stringResource(R.string.wishlist_poi_compose_refresh)
                                else -> stringResource(R.string.wishlist_poi_compose_action)
                            },
                            primary = true,
                            enabled = canCompose && editable,
                            showSpinner = !generating,
                            busy = generating,
                            onClick = onCompose,
                        )
                        ComposeButton(
                            label = stringResource(R.string.wishlist_poi_compose_tags),
                            primary = false,
                            enabled = tagsAvailable && editable,
                            showSpinner = false,
                            busy = false,
                            onClick = onComposeTags,
                        )
                    }
                    // This caption depends only on needsRating. It is shown regardless of whether
                    // the compose buttons are enabled.
                    if (needsRating) Caption(text = stringResource(R.string.wishlist_poi_compose_needs_rating))

                    // The pager row appears only when there are at least two batches. With one
                    // batch, its candidates are still listed below without navigation.
                    if (session.batches.size > 1) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The chevron is clickable only when the session allows the step and
                            // the card is editable. Its alpha checks only the session, so a
                            // read-only card can show a full-strength arrow that does nothing.
                            Icon(
                                imageVector = Icons.Outlined.ChevronLeft,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clickable(enabled = session.canGoPrevious && editable, onClick = onPreviousBatch),
                                tint = SysaTraColors.textSecondary.copy(alpha = if (session.canGoPrevious) 1f else 0.35f),
                            )
                            // activeBatchIndex is zero-based and is passed one higher. The first
                            // of three batches gets the arguments 1 and 3.
                            Text(
                                text = stringResource(R.string.wishlist_poi_compose_batch, session.activeBatchIndex + 1, session.batches.size),
                                modifier = Modifier.weight(1f),
                                color = SysaTraColors.textSecondary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            )
                            Icon(
                                imageVector = Icons.Outlined.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clickable(enabled = session.canGoNext && editable, onClick = onNextBatch),
                                tint = SysaTraColors.textSecondary.copy(alpha = if (session.canGoNext) 1f else 0.35f),
                            )
                        }
                    }
                    // Every candidate of the active batch gets its own row. Adopting passes the
                    // candidate text unchanged.
                    session.activeCandidates.forEach { candidate ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(SysaTraColors.background)
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = candidate,
                                modifier = Modifier.weight(1f),
                                color = SysaTraColors.textPrimary,
                                fontSize = 15.sp,
                            )
                            Text(
                                text = stringResource(R.string.wishlist_poi_compose_adopt),
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(SysaTraColors.primarySubtle)
                                    .clickable(enabled = editable) { onAdoptKeyword(candidate) }
                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                                color = SysaTraColors.primaryInk,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    SectionLabel(text = stringResource(R.string.wishlist_poi_comment_header))
                    // The minimum height keeps the multi-line comment box a fixed size while it is
                    // empty or short.
                    FieldBox(modifier = Modifier.fillMaxWidth().heightIn(min = 108.dp)) {
                        TextField(
                            value = comment,
                            onValueChange = onCommentChange,
                            enabled = editable,
                            placeholder = stringResource(R.string.wishlist_poi_comment_placeholder),
                            singleLine = false,
                            maxLength = 200,
                            onFocusChange = onCommentFocus,
                        )
                    }
                    // The limit 200 also appears as maxLength on the field above and must be
                    // changed in both places. The counter turns to the error colour once the
                    // length reaches the cap, so 200 of 200 already shows red. The count is
                    // comment.length, which counts UTF-16 chars rather than visible characters.
                    Text(
                        text = stringResource(R.string.wishlist_poi_comment_count, comment.length, 200),
                        modifier = Modifier.fillMaxWidth(),
                        color = if (comment.length >= 200) SysaTraColors.error else SysaTraColors.textTertiary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.End,
                    )
                    Caption(text = stringResource(R.string.wishlist_poi_rate_footer))
}
