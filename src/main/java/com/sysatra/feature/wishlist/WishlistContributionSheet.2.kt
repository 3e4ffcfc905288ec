package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiComposeAvailability
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistPoiAiAvailability
import com.sysatra.feature.wishlist.domain.wishlistPoiTagAvailability
import com.sysatra.feature.wishlist.domain.wishlistRatingValid
import kotlinx.coroutines.CoroutineScope

// Content of the contribution bottom sheet: header bar, the scrolling review and
// photo cards with the withdraw actions, and the publish button.
@Composable
private fun ColumnScope.WishlistContributionSheetContent(
    isSubmitting: Boolean,
    scope: CoroutineScope,
    model: WishlistContributionViewModel,
    placeId: String,
    photos: List<String>,
    isNewPlace: Boolean,
    existingPhoto: String?,
    photoIds: List<String>,
    latitude: Double?,
    longitude: Double?,
    onPublished: () -> Unit,
    onClose: () -> Unit,
    title: String,
    ratingState: MutableDoubleState,
    reviewState: MutableState<String>,
    dimensionsState: MutableState<Map<WishlistPoiDimension, Int>>,
    tagsState: MutableState<Set<String>>,
    keywordsState: MutableState<List<String>>,
    queryState: MutableState<String>,
    photoState: MutableState<String?>,
    candidateState: MutableState<WishlistPoiCandidateSession>,
    dimensionOptions: List<WishlistPoiDimension>,
    tagOptions: List<String>,
    onTagOption: (String) -> Unit,
    onTagInfo: (String) -> Unit,
    venue: WishlistPoiVenue,
    placeName: String,
    dimensionTag: (WishlistPoiDimension, Int) -> String?,
    placeAddress: String,
    placeCategory: String,
    photoCaption: String,
    onPickPhoto: () -> Unit,
    existingRating: Double?,
    dirtyState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>,
    aiExpandedState: MutableState<Boolean>,
    suggestionsState: MutableState<List<String>>,
    reviewFocusState: MutableState<Boolean>,
    aiLoadingState: MutableState<Boolean>,
    aiErrorState: MutableState<String?>,
    generatedState: MutableState<String?>,
    photoTapState: MutableState<Int?>,
    contributionId: String,
    publishingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // The body below takes weight 1f inside this full-height column, so only the body scrolls. The
    // footer stays pinned above the navigation bar.
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel and Save are disabled while submitting, so the sheet can't be closed or a
            // draft written in the middle of a publish or withdraw.
            TextButton(onClick = onClose, enabled = !isSubmitting) {
                Text(stringResource(R.string.wishlist_poi_cancel))
            }
            // The title takes the space left between the two buttons. Keeping it to one ellipsized
            // line stops a long title from pushing the buttons off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = SysaTraColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The draft is saved from the current state holders, including the candidate session
            // and the unsubmitted query.
            TextButton(
                onClick = {
                    saveDraft(
                        model, placeId, onClose, ratingState, reviewState, dimensionsState,
                        tagsState, keywordsState, queryState, photoState, candidateState,
                    )
                },
                enabled = !isSubmitting,
            ) {
                Text(stringResource(R.string.wishlist_poi_save))
            }
        }

        // Sheet body.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both compose actions are enabled only while no candidate session is pending, so a
            // second generation can't start over suggestions not yet accepted or dismissed.
            // Tag-based generation counts the tags derived from the dimension scores plus the
            // selected tags. With two derived tags and three selected tags, the count is 5.
            ReviewCard(
                ratingState.doubleValue,
                { next ->
                    onRatingChanged(
                        ratingState, dirtyState, pendingState, candidateState,
                        dimensionsState, tagsState, keywordsState, next,
                    )
                },
                dimensionOptions,
                dimensionsState.value,
                { dimension, value ->
                    onDimensionChanged(
                        dimensionsState, dirtyState, pendingState, candidateState,
                        ratingState, tagsState, keywordsState, dimension, value,
                    )
                },
                tagOptions,
                tagsState.value,
                { tag ->
                    onTagToggled(
                        tagsState, dirtyState, pendingState, candidateState,
                        ratingState, dimensionsState, keywordsState, tag,
                    )
                },
                onTagOption,
                onTagInfo,
                keywordsState.value,
                queryState.value,
                { text -> onQueryChanged(queryState, dirtyState, pendingState, text) },
                { expanded -> onAiExpandedChanged(aiExpandedState, expanded) },
                suggestionsState.value,
                when (venue) {
                    // This `when` covers every venue. A new venue needs its own keyword label here
                    // before this compiles.
                    WishlistPoiVenue.Dining -> stringResource(R.string.wishlist_poi_keyword_dining)
                    WishlistPoiVenue.Lodging -> stringResource(R.string.wishlist_poi_keyword_lodging)
                    WishlistPoiVenue.Other -> stringResource(R.string.wishlist_poi_keyword_other)
                },
                {
                    // Adding a keyword draws on the typed query and the current suggestion list,
                    // and marks the form dirty.
                    onAddKeyword(
                        model, queryState, keywordsState, suggestionsState, dirtyState,
                        pendingState, candidateState, ratingState, dimensionsState, tagsState,
                    )
                },
                { keyword ->
                    onRemoveKeyword(
                        keywordsState, dirtyState, pendingState, candidateState,
                        ratingState, dimensionsState, tagsState, keyword,
                    )
                },
                { suggestion ->
                    onSuggestionPicked(
                        model, keywordsState, suggestionsState, dirtyState, pendingState,
                        candidateState, ratingState, dimensionsState, tagsState, suggestion,
                    )
                },
                { onRefreshSuggestions(model, suggestionsState) },
                reviewState.value,
                { text -> onReviewTextChanged(reviewState, text) },
                { focused -> onReviewFocusChanged(reviewFocusState, focused) },
                placeName,
                wishlistPoiAiAvailability(ratingState.doubleValue) == WishlistPoiComposeAvailability.Ready &&
                    !pendingState.value,
                wishlistPoiTagAvailability(
                    ratingState.doubleValue,
                    derived(venue, dimensionTag, dimensionsState).size + tagsState.value.size,
                    keywordsState.value.size,
                    queryState.value,
                ) == WishlistPoiComposeAvailability.Ready && !pendingState.value,
                !wishlistRatingValid(ratingState.doubleValue),
                pendingState.value,
                candidateState.value.hasCandidates,
                candidateState.value,
                { onGenerateWithAi(model, scope, aiLoadingState, aiErrorState) },
                {
                    // Text built from tags uses the address, category, venue and current
                    // selections. It goes into the generated-text state for the user to apply; it
                    // doesn't replace the review directly.
                    onGenerateFromTags(
                        reviewState, generatedState, placeAddress, placeCategory, venue, dimensionTag,
                        dimensionsState, tagOptions, tagsState, onTagOption, keywordsState, queryState,
                    )
                },
                { text -> onApplyGenerated(reviewState, generatedState, text) },
                { onAcceptCandidates(candidateState) },
                { onDismissCandidates(candidateState) },
                !isSubmitting,
            )

            // A blank existing photo is passed as null, so the card treats it as no existing
            // photo. The withdraw-photo link below uses the same blank check.
            PhotoCard(
                photos,
                photoState.value,
                if (!existingPhoto.isNullOrBlank()) existingPhoto else null,
                photoCaption,
                onPickPhoto,
                !isSubmitting,
                { index, tap -> onPhotoTapped(photos, photoTapState, photoState, index, tap) },
            )

            // Withdraw actions for an already published review or photo.
            if (wishlistRatingValid(existingRating) || !existingPhoto.isNullOrBlank()) {
                // This block appears only when there is something published to withdraw. Each link
                // is shown on its own condition, so either link can appear without the other.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (wishlistRatingValid(existingRating)) {
                        Text(
                            text = stringResource(R.string.wishlist_poi_withdraw_review),
                            modifier = Modifier.clickable(enabled = !isSubmitting) {
                                // Disabled while submitting, so a withdraw can't start during a
                                // publish or another withdraw.
                                withdrawReview(
                                    scope, publishingState, model, placeId, onPublished,
                                    onClose, contributionId, errorState,
                                )
                            },
                            color = SysaTraColors.error,
                            fontSize = 13.sp,
                        )
                    }
                    if (!existingPhoto.isNullOrBlank()) {
                        Text(
                            text = stringResource(R.string.wishlist_poi_withdraw_photo),
                            modifier = Modifier.clickable(enabled = !isSubmitting) {
                                withdrawPhoto(
                                    scope, publishingState, model, placeId, onPublished,
                                    onClose, contributionId, errorState,
                                )
                            },
                            color = SysaTraColors.error,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }

        // Footer + actions.
        val publishEnabled = (wishlistRatingValid(ratingState.doubleValue) ||
            photoState.value != null) && !isSubmitting
        HorizontalDivider(color = SysaTraColors.border)
        // Publish needs a valid rating or a newly picked photo. Review text, tags or keywords
        // alone never enable it. The same flag dims the background to 0.45 alpha and disables the
        // click, so the button's look always matches whether it reacts.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SysaTraColors.primary.copy(alpha = if (publishEnabled) 1f else 0.45f))
                .clickable(enabled = publishEnabled) {
                    publish(
                        scope, publishingState, model, placeId, photos, isNewPlace, existingPhoto,
                        photoIds, latitude, longitude, onPublished, onClose, ratingState, reviewState,
                        photoState, dimensionsState, tagsState, keywordsState, queryState,
                        candidateState, errorState,
                    )
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While publishing, the label is swapped for an 18dp spinner inside the same padded
            // box, so the button keeps its height.
            if (publishingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = stringResource(R.string.wishlist_poi_publish),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
