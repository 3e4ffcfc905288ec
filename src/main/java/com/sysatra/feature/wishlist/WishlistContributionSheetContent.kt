/*
 * Renders the wishlist contribution sheet for one place, which collects a star rating,
 * per-dimension subscores, feature tags, keywords, AI or tag-based compose candidates, a short
 * comment and photos, and offers publish and withdraw actions. Composables receive plain values
 * and callback lambdas. Each callback routes to a private top-level handler that takes the
 * `MutableState` holders it needs, builds the next value from the current one, writes it through a
 * small setter, and then usually calls `invalidateForInput` with every input state. AI work runs
 * in the caller's `CoroutineScope`. Pending confirmations live in nullable `ComposeRequest` or
 * `CreditPrompt` state, and a handler clears that state before it acts on the confirmed choice.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Star as FilledStar
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.sysatra.core.design.components.SysaTraAssistChip
import com.sysatra.core.design.components.SysaTraChip
import com.sysatra.core.design.components.SysaTraRemovableChip
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlacePointDto
import com.sysatra.feature.wishlist.domain.WishlistContributionPoint
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiComposeAvailability
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiPhotoTap
import com.sysatra.feature.wishlist.domain.WishlistPoiPolarity
import com.sysatra.feature.wishlist.domain.WishlistPoiStarGlyph
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import com.sysatra.feature.wishlist.domain.wishlistPoiAdoptKeyword
import com.sysatra.feature.wishlist.domain.wishlistPoiAiAvailability
import com.sysatra.feature.wishlist.domain.wishlistPoiDimension
import com.sysatra.feature.wishlist.domain.wishlistPoiFeatureTagIds
import com.sysatra.feature.wishlist.domain.wishlistPoiReviewSignature
import com.sysatra.feature.wishlist.domain.wishlistPoiStarGlyph
import com.sysatra.feature.wishlist.domain.wishlistPoiSubscoreDimensions
import com.sysatra.feature.wishlist.domain.wishlistPoiTagAvailability
import com.sysatra.feature.wishlist.domain.wishlistPoiToggledPhoto
import com.sysatra.feature.wishlist.domain.wishlistPoiVenueKind
import com.sysatra.feature.wishlist.domain.wishlistRatingValid
import java.util.Locale
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    // Fills the sheet's full height so the body's `weight(1f)` below gets whatever the header and
    // footer leave. The header and the publish footer stay fixed while only the middle column
    // scrolls.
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
            // Cancel and Save are both disabled while `isSubmitting` is true, so the sheet cannot
            // be dismissed and no draft can be written while a submission is in flight. Cancel
            // passes `onClose` through unchanged.
            TextButton(onClick = onClose, enabled = !isSubmitting) {
                Text(stringResource(R.string.wishlist_poi_cancel))
            }
            // `weight(1f)` lets the title take the space between the two buttons, so
            // `TextAlign.Center` centres it in that gap. A long place title is cut to one line
            // with an ellipsis instead of pushing the Save button off screen.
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
            // Save hands `saveDraft` the place id and every editable input state, together with
            // `onClose`, so one tap both stores the current form and leaves the sheet.
            TextButton(
                onClick = {
                    saveDraft(
                        model, placeId, onClose, ratingState, reviewState, dimensionsState,
                        tagsState, keywordsState, queryState, photoState, candidateState,
                    )
                },
                enabled = !isSubmitting,
            ) {
                // Uses the same enabled rule as Cancel, so both header actions become active again
                // together once submission ends.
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
            // `ReviewCard` takes its arguments by position, so their order must match its
            // parameter list exactly. Each `.value` read here subscribes this composable to that
            // state, so any handler write recomposes the card. Each lambda forwards to a handler
            // that receives the full set of state holders it reads and writes.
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
                    // The keyword placeholder depends on the venue kind. The `when` covers all
                    // three `WishlistPoiVenue` values with no `else`, so adding a venue forces a
                    // new branch here.
                    WishlistPoiVenue.Dining -> stringResource(R.string.wishlist_poi_keyword_dining)
                    // Lodging venues get their own placeholder string. The other branches follow
                    // the same pattern.
                    WishlistPoiVenue.Lodging -> stringResource(R.string.wishlist_poi_keyword_lodging)
                    // `Other` covers every venue that is neither dining nor lodging.
                    WishlistPoiVenue.Other -> stringResource(R.string.wishlist_poi_keyword_other)
                },
                {
                    // Adding a keyword passes in the model and the suggestions state as well as
                    // every input state. The handler therefore has everything it needs to update
                    // the keyword list and then pass the inputs on.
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
                    // Tag-based generation takes no model or coroutine scope, unlike the AI action
                    // just above it. It works only from the place address and category, venue,
                    // dimension tags, selected tags, keywords and query, and it writes through the
                    // review and generated-text states.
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

            // A blank `existingPhoto` and a null one are both sent to `PhotoCard` as null, so the
            // card only ever sees a usable existing photo or nothing. Photo taps carry an index
            // into `photos`, which `onPhotoTapped` resolves.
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
                // The withdraw block appears when there is a valid published rating, a non-blank
                // published photo, or both. Each link inside is gated by its own half of this
                // condition, so only the withdraw action that applies is shown.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // `wishlistRatingValid` is given the nullable `existingRating` directly. The
                    // same check that gates the whole block decides whether the review link is
                    // shown.
                    if (wishlistRatingValid(existingRating)) {
                        Text(
                            text = stringResource(R.string.wishlist_poi_withdraw_review),
                            modifier = Modifier.clickable(enabled = !isSubmitting) {
                                // Withdrawing the review needs the scope, publishing flag and
                                // error state because it runs asynchronously. It also needs
                                // `onPublished` and `onClose` so the sheet can react when it
                                // finishes.
                                withdrawReview(
                                    scope, publishingState, model, placeId, onPublished,
                                    onClose, contributionId, errorState,
                                )
                            },
                            color = SysaTraColors.error,
                            fontSize = 13.sp,
                        )
                    }
                    // Uses the same non-blank test as the block above, so a photo id of "" never
                    // offers a withdraw link.
                    if (!existingPhoto.isNullOrBlank()) {
                        Text(
                            text = stringResource(R.string.wishlist_poi_withdraw_photo),
                            modifier = Modifier.clickable(enabled = !isSubmitting) {
                                // Takes the same argument list as `withdrawReview`, so both
                                // withdraw paths report progress through `publishingState` and
                                // failures through `errorState`.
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
        // `publishEnabled` needs a valid rating or a selected photo, and no submission in flight.
        // For example, a rating of 0.0 with no photo leaves the button disabled and drawn at 45%
        // opacity. A photo alone enables it even without a rating.
        HorizontalDivider(color = SysaTraColors.border)
        // Modifier order matters here. `navigationBarsPadding` comes first to keep the button
        // above the system bar. `clip` comes before `background` so the fill is rounded.
        // `clickable` sits before the inner 14dp padding so the whole pill, padding included,
        // responds to taps.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SysaTraColors.primary.copy(alpha = if (publishEnabled) 1f else 0.45f))
                .clickable(enabled = publishEnabled) {
                    // `publish` receives every form state plus location and the photo id lists, so
                    // it can read the final values and reset or report through them. `errorState`
                    // is where a failure message is expected to land.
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
            // While `publishingState` is true, a small white spinner replaces the label. Whether
            // the button can be tapped still depends only on `publishEnabled`, which reads
            // `isSubmitting`, not this flag.
            if (publishingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // The label is white at full alpha, and only the background fades when publishing
                // is disabled.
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

/**
 * Persists a snapshot of the whole form under the key `draft` through `model.memory`, then
 * dismisses. The snapshot is built before `onDismiss` runs, so it reflects the states exactly as
 * the user left them.
 */
private fun saveDraftAndDismiss(
  model: WishlistContributionViewModel,
  draft: String,
  onDismiss: () -> Unit,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  note: MutableState<String>,
  photoSelection: MutableState<String>,
  previewIndex: MutableState<Int?>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
) {
  // `snapshot` reads all eight state holders, including the preview index and candidate session,
  // so a restored draft can bring back the photo preview and the generated candidates as well as
  // the typed input.
  model.memory.saveDraft(
    draft,
    snapshot(
      rating,
      dimensionScores,
      selectedIds,
      keywords,
      note,
      photoSelection,
      previewIndex,
      candidateSession,
    ),
  )
  // Dismissal happens only after `saveDraft` returns. A failure thrown from the save therefore
  // keeps the sheet open.
  onDismiss()
}

/**
 * Writes the new rating, then passes every input state, including the rating just written, to
 * `invalidateForInput`. Swapping these two lines would make the invalidation see the old rating.
 */
private fun onRatingChanged(
  rating: MutableDoubleState,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  value: Double,
) {
  // Goes through `setRating` rather than touching `doubleValue` directly.
  setRating(rating, value)
  // Runs after the write above, so the candidate session, pending suggestion and compose request
  // are handled against the updated rating.
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Toggles one subscore. Tapping the value already stored clears that dimension, and any other
 * value replaces it. For example, with Service at 3, tapping 3 removes Service from the map, while
 * tapping 4 stores 4.
 */
private fun toggleDimensionScore(
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  selectedIds: MutableState<Set<String>>,
  keywords: MutableState<List<String>>,
  dimension: WishlistPoiDimension,
  value: Int,
) {
  // A missing dimension reads as null, so the comparison below cannot match it and the first tap
  // on an unscored dimension always stores the value.
  val current = currentDimensionScores(dimensionScores)[dimension]
  // Both branches build a new map instead of mutating the current one, so the state receives a new
  // instance on every toggle.
  val next = if (current == value) {
    currentDimensionScores(dimensionScores) - dimension
  } else {
    currentDimensionScores(dimensionScores) + (dimension to value)
  }
  // The new map is written before invalidation, so `invalidateForInput` sees the toggled scores.
  setDimensionScores(dimensionScores, next)
  // Every input state is passed on, the same way the rating handler does it.
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Toggles set membership for one id. For example, {"a","b"} toggled with "b" becomes {"a"}, and
 * toggled with "c" becomes {"a","b","c"}. Because a `Set` is used, repeated adds never create
 * duplicates.
 */
private fun toggleSelectedId(
  selectedIds: MutableState<Set<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  keywords: MutableState<List<String>>,
  id: String,
) {
  // Reads the current set once and builds the next one from that same snapshot.
  val current = currentSelectedIds(selectedIds)
  val next = if (id in current) current - id else current + id
  // Writes first, then invalidates, keeping the same order as the other input handlers.
  setSelectedIds(selectedIds, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Caps keyword length in UTF-16 chars. It applies both while typing and when a keyword is
 * submitted.
 */
private const val MAX_KEYWORD_LENGTH = 12

/**
 * Truncates the typed keyword to `MAX_KEYWORD_LENGTH`, cancels any AI job still running, and
 * clears the running flag, so edited input never receives output from a request started on the old
 * text.
 */
private fun onKeywordInputChanged(
  keywordInput: MutableState<String>,
  aiJob: MutableState<Job?>,
  aiRunning: MutableState<Boolean>,
  value: String,
) {
  // `take(12)` keeps the first 12 chars. A pasted 20-char word therefore shows only its first 12.
  setKeywordInput(keywordInput, value.take(MAX_KEYWORD_LENGTH))
  // A null job makes the safe call a no-op, so typing with no AI request in flight only updates
  // the input.
  currentAiJob(aiJob)?.cancel()
  // The flag is reset whether or not a job existed, so a stale running state from an earlier
  // request is cleared as well.
  setAiRunning(aiRunning, false)
}

/**
 * Only records the focus flag. It has no other side effects.
 */
private fun onKeywordFocusChanged(
  keywordFocused: MutableState<Boolean>,
  focused: Boolean,
) {
  setKeywordFocused(keywordFocused, focused)
}

/**
 * Adds the typed keyword. Blank input changes nothing. Otherwise the keyword is adopted into the
 * list, remembered in `model.memory`, the recent list is reloaded from memory, the field is
 * cleared, and the inputs are invalidated.
 */
private fun submitKeyword(
  model: WishlistContributionViewModel,
  keywordInput: MutableState<String>,
  keywords: MutableState<List<String>>,
  recentKeywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
) {
  // Trimming means an input of spaces is treated as empty and ignored.
  val word = currentKeywordInput(keywordInput).trim()
  // Returns before any state or memory write, so an empty submit leaves the input text and recent
  // keywords untouched.
  if (word.isEmpty()) return
  // Trims, then caps. For example, "  sunset terrace view " becomes "sunset terrace view" (19
  // chars), and the list receives "sunset terra".
  val capped = word.take(MAX_KEYWORD_LENGTH)
  // `wishlistPoiAdoptKeyword` decides how the capped word merges into the existing list.
  setKeywords(keywords, wishlistPoiAdoptKeyword(currentKeywords(keywords), capped))
  // Memory is given `word`, the trimmed but uncapped text, while the list above received the
  // capped one.
  model.memory.recordKeyword(word)
  // Re-reads the recent list from memory instead of appending locally, so its order and contents
  // follow whatever `recordKeyword` kept.
  setRecentKeywords(recentKeywords, model.memory.recentKeywords())
  // The input is cleared only after the keyword has been taken and recorded.
  setKeywordInput(keywordInput, "")
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Removes every entry that equals the keyword, ignoring case but not whitespace. For example,
 * removing "cozy" from ["Cozy","cozy ","COZY"] leaves ["cozy "].
 */
private fun removeKeyword(
  keywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keyword: String,
) {
  // `filterNot` never fails on a missing keyword. If nothing matches, the list comes back
  // unchanged and is still written.
  val next = currentKeywords(keywords).filterNot { it.equals(keyword, ignoreCase = true) }
  setKeywords(keywords, next)
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Adopts a keyword picked from the suggestions or recent list. Unlike `submitKeyword`, it neither
 * trims nor caps the word and does not clear the typed input.
 */
private fun selectKeyword(
  model: WishlistContributionViewModel,
  keywords: MutableState<List<String>>,
  recentKeywords: MutableState<List<String>>,
  candidateSession: MutableState<WishlistPoiCandidateSession>,
  pendingSuggestion: MutableState<String?>,
  composeRequest: MutableState<ComposeRequest?>,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keyword: String,
) {
  // The picked keyword goes through the same `wishlistPoiAdoptKeyword` merge as a typed one.
  setKeywords(keywords, wishlistPoiAdoptKeyword(currentKeywords(keywords), keyword))
  model.memory.recordKeyword(keyword)
  // The recent list is refreshed from memory after recording, so the pick shows up there.
  setRecentKeywords(recentKeywords, model.memory.recentKeywords())
  invalidateForInput(candidateSession, pendingSuggestion, composeRequest, rating, dimensionScores, selectedIds, keywords)
}

/**
 * Clears the stored recent keywords and empties the shown list directly instead of re-reading
 * memory.
 */
private fun clearKeywords(
  model: WishlistContributionViewModel,
  recentKeywords: MutableState<List<String>>,
) {
  // Memory is cleared first, so the UI never shows an empty list while the stored keywords still
  // exist.
  model.memory.clearKeywords()
  setRecentKeywords(recentKeywords, emptyList())
}

/**
 * Caps the note at 200 chars, the same limit used by the comment field's `maxLength`, its counter
 * and the adopt paths.
 */
private fun onNoteChanged(note: MutableState<String>, value: String) {
  setNote(note, value.take(200))
}

/**
 * Records focus only.
 */
private fun onNoteFocusChanged(noteFocused: MutableState<Boolean>, focused: Boolean) {
  setNoteFocused(noteFocused, focused)
}

/**
 * A thin forwarder. All AI start logic lives in `beginAi`.
 */
private fun onAiClicked(
  model: WishlistContributionViewModel,
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // The same `creditPrompt` state is passed on, so `beginAi` can ask for confirmation instead of
  // starting at once.
  beginAi(model, scope, aiRunning, creditPrompt)
}

// A non-blank note is not overwritten directly; the user is asked first.
private fun onTagsClicked(
  note: MutableState<String>,
  composeRequest: MutableState<ComposeRequest?>,
  name: String,
  address: String,
  venue: WishlistPoiVenue,
  buildTags: (String, String) -> List<String>,
  keywords: MutableState<List<String>>,
  photos: List<WishlistGpsStill>,
  photoSelection: MutableState<String>,
  onApplied: (String) -> Unit,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // A blank note is filled from tags right away. A note with any non-whitespace text stores
  // `ComposeRequest.Tags`, which `handleComposeRequest` later turns into the same `applyTags`
  // call.
  if (currentNote(note).isNotBlank()) {
    setComposeRequest(composeRequest, ComposeRequest.Tags)
  } else {
    // This direct path uses the argument set of this overload of `applyTags`, which differs from
    // the one used in `handleComposeRequest`.
    applyTags(
      name,
      address,
      venue,
      buildTags,
      keywords,
      photos,
      photoSelection,
      onApplied,
      aiRunning,
      creditPrompt,
      note,
    )
  }
}

// Asks before replacing a different, non-empty note with the suggestion.
private fun onAdoptClicked(
  note: MutableState<String>,
  composeRequest: MutableState<ComposeRequest?>,
  suggestion: String,
) {
  // Compares after trimming. For example, a note of "  Great view " with the suggestion "Great
  // view" counts as equal, so the suggestion is written directly without asking.
  val current = currentNote(note).trim()
  // Only a non-empty note that differs from the suggestion becomes an `Adopt` request, and that
  // request carries the full suggestion text.
  if (current.isNotEmpty() && current != suggestion) {
    setComposeRequest(composeRequest, ComposeRequest.Adopt(suggestion))
  } else {
    // Otherwise the suggestion is written straight in, with the same 200-char cap as typed notes.
    setNote(note, suggestion.take(200))
  }
}

/**
 * The session is treated as a value. `selectPrevious` returns a session that is stored back, so
 * the state changes identity and observers recompose.
 */
private fun selectPreviousCandidate(candidateSession: MutableState<WishlistPoiCandidateSession>) {
  setCandidateSession(candidateSession, currentCandidateSession(candidateSession).selectPrevious())
}

/**
 * Mirrors `selectPreviousCandidate` for forward navigation.
 */
private fun selectNextCandidate(candidateSession: MutableState<WishlistPoiCandidateSession>) {
  setCandidateSession(candidateSession, currentCandidateSession(candidateSession).selectNext())
}

/**
 * Handles a photo tap. `Preview` stores the tapped index, while `Toggle` replaces the selection
 * with the result of `wishlistPoiToggledPhoto` for that photo's id.
 */
private fun onPhotoTap(
  photos: List<WishlistGpsStill>,
  previewIndex: MutableState<Int?>,
  photoSelection: MutableState<String>,
  index: Int,
  tap: WishlistPoiPhotoTap,
) {
  // The index must be valid for `photos`. The lookup runs before the `when`, so even a `Preview`
  // tap needs it in range.
  val photo = photos[index]
  when (tap) {
    // Stores the index rather than the photo, so the preview follows whatever sits at that
    // position in `photos`.
    WishlistPoiPhotoTap.Preview -> setPreviewIndex(previewIndex, index)
    // The selection is a single string, so toggling works through the photo id and the current
    // selection value.
    WishlistPoiPhotoTap.Toggle -> setPhotoSelection(
      photoSelection,
      wishlistPoiToggledPhoto(currentPhotoSelection(photoSelection), photo.id),
    )
  }
}

/**
 * Sets the running flag before launching so the UI shows progress immediately. The tag AI then
 * runs in `scope` via `runAiTagsPrimary`. The returned `Job` is not stored, so `aiJob` cannot
 * cancel this run.
 */
private fun startTagsAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  address: String,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // Set synchronously, so the running state is visible before the coroutine's first suspension.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiTagsPrimary(
      model = model,
      poiId = poiId,
      aiRunning = aiRunning,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      address = address,
      creditPrompt = creditPrompt,
    )
  }
}

/**
 * Same as `startTagsAi` but runs `runAiTagsFallback`. The arguments are identical, so the two
 * differ only in the runner they call.
 */
private fun startAlternateTagsAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  address: String,
  creditPrompt: MutableState<CreditPrompt?>,
) {
  // Marks running before launch, like the primary path.
  markAiRunning(aiRunning, true)
  scope.launch {
    runAiTagsFallback(
      model = model,
      poiId = poiId,
      aiRunning = aiRunning,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      address = address,
      creditPrompt = creditPrompt,
    )
  }
}

/**
 * Starts AI composition with the photos, visibility, address, tags and coordinates. It also passes
 * every form state so the runner can read and write them when the result arrives.
 */
private fun startComposeAi(
  scope: CoroutineScope,
  aiRunning: MutableState<Boolean>,
  model: WishlistContributionViewModel,
  poiId: String,
  photos: List<WishlistGpsStill>,
  isPublic: Boolean,
  address: String,
  tags: List<String>,
  latitude: Double?,
  longitude: Double?,
  onSubmitted: () -> Unit,
  onDismiss: () -> Unit,
  rating: MutableDoubleState,
  dimensionScores: MutableState<Map<WishlistPoiDimension, Int>>,
  selectedIds: MutableState<Set<String>>,
  keywordInput: MutableState<String>,
  keywords: MutableState<List<String>>,
  note: MutableState<String>,
  photoSelection: MutableState<String>,
  previewIndex: MutableState<Int?>,
  composeRequest: MutableState<ComposeRequest?>,
) {
  // The running flag is raised before launch, as in the tag starters.
  markAiRunning(aiRunning, true)
  scope.launch {
    // Named arguments keep this long call independent of `runAiCompose`'s parameter order.
    runAiCompose(
      model = model,
      poiId = poiId,
      photos = photos,
      isPublic = isPublic,
      address = address,
      tags = tags,
      latitude = latitude,
      longitude = longitude,
      onSubmitted = onSubmitted,
      onDismiss = onDismiss,
      rating = rating,
      dimensionScores = dimensionScores,
      selectedIds = selectedIds,
      aiRunning = aiRunning,
      keywordInput = keywordInput,
      keywords = keywords,
      note = note,
      photoSelection = photoSelection,
      previewIndex = previewIndex,
      composeRequest = composeRequest,
    )
  }
}

/**
 * Replaces the photo selection outright, without the toggle logic.
 */
private fun updatePhotoSelection(
  photoSelection: MutableState<String>,
  value: String,
) {
  setPhotoSelection(photoSelection, value)
}

/**
 * Null means no photo is being previewed.
 */
private fun clearPreviewIndex(previewIndex: MutableState<Int?>) {
  setPreviewIndex(previewIndex, null)
}

/**
 * Sets the pending suggestion to null.
 */
private fun dismissPendingSuggestion(pendingSuggestion: MutableState<String?>) {
  setPendingSuggestion(pendingSuggestion, null)
}

/**
 * Shows the given text with default styling.
 */
@Composable
private fun sampleSheetLabel(text: String) {
  Text(text)
}

/**
 * The click lambda is remembered without keys, so it captures the `pendingSuggestion` passed on
 * first composition and keeps that same lambda instance across recompositions.
 */
@Composable
private fun PendingSuggestionClearButton(pendingSuggestion: MutableState<String?>) {
  // The inner braces make the remembered value a lambda, so the state is cleared only on click and
  // never during composition.
  val onClick = remember { { clearPendingSuggestion(pendingSuggestion) } }
  TextButton(onClick = onClick) {
    Text("×")
  }
}

/**
 * Behaves the same as `dismissPendingSuggestion`, setting the suggestion to null.
 */
private fun clearPendingSuggestion(pendingSuggestion: MutableState<String?>) {
  setPendingSuggestion(pendingSuggestion, null)
}

/**
 * Writes null directly, because `setComposeRequest` only accepts a non-null request.
 */
private fun clearComposeRequest(composeRequest: MutableState<ComposeRequest?>) {
  composeRequest.value = null
}

/**
 * "Replace" button for a pending compose request. The click lambda is rebuilt only when one of the
 * `remember` keys changes. The state holders are not keys, so the lambda keeps the holder
 * instances captured at that time.
 */
@Composable
private fun ComposeActionButton(
  request: ComposeRequest,
  name: String,
  address: String,
  venue: WishlistPoiVenue,
  buildTags: (String, String) -> List<String>,
  photos: List<WishlistGpsStill>,
  onApplied: (String) -> Unit,
  composeRequest: MutableState<ComposeRequest?>,
  keywords: MutableState<List<String>>,
  photoSelection: MutableState<String>,
  aiRunning: MutableState<Boolean>,
  creditPrompt: MutableState<CreditPrompt?>,
  note: MutableState<String>,
) {
  // Keys cover the request and the place and tag inputs, so confirming a new request or editing
  // the place details produces a fresh lambda.
  val onClick = remember(request, venue, buildTags, photos, onApplied, name, address) {
    {
      // Passes everything `runComposeAction` needs to apply the confirmed request, including the
      // note to overwrite.
      runComposeAction(
        request,
        composeRequest,
        name,
        address,
        venue,
        buildTags,
        keywords,
        photos,
        photoSelection,
        onApplied,
        aiRunning,
        creditPrompt,
        note,
      )
    }
  }
  // The label "Replace" is a literal string, not a string resource.
  TextButton(onClick = onClick) {
    Text("Replace")
  }
}

// Clears the pending request first, then acts on the one that was confirmed.
private fun handleComposeRequest(
    request: ComposeRequest,
    composeRequest: MutableState<ComposeRequest?>,
    catId: String,
    regionId: String,
    venueType: WishlistPoiVenue,
    labelOf: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    ratings: MutableState<Map<WishlistPoiDimension, Int>>,
    suggestions: List<String>,
    tags: MutableState<Set<String>>,
    onTag: (String) -> Unit,
    highlights: MutableState<List<String>>,
    occasion: MutableState<String>,
    notes: MutableState<String>,
) {
    // Cleared before acting, so the request state is already null when `applyTags` or the note
    // write runs, and a second confirm finds nothing pending.
    composeRequest.value = null
    when (request) {
        // Tags go through this overload of `applyTags`, which receives the rating, tag and keyword
        // states plus the note to fill.
        ComposeRequest.Tags -> applyTags(catId, regionId, venueType, labelOf, ratings, suggestions, tags, onTag, highlights, occasion, notes)
        is ComposeRequest.Adopt -> notes.value = request.text.take(200)
        // `Ai` needs no work here, so the request is just cleared above.
        ComposeRequest.Ai -> {}
    }
}

@Composable
private fun DismissRequestButton(composeRequest: MutableState<ComposeRequest?>) {
    // Cancelling only clears the request. The note and tags are left as they were.
    TextButton(onClick = { composeRequest.value = null }) { Text(stringResource(R.string.wishlist_ai_review_cancel)) }
}

/**
 * Clearing the prompt closes the credit question without starting anything.
 */
private fun clearCreditPrompt(creditPrompt: MutableState<CreditPrompt?>) {
    creditPrompt.value = null
}

/**
 * A free prompt uses the compose-confirm title. Every other prompt kind uses the spend title.
 */
@Composable
private fun CreditPromptTitle(prompt: CreditPrompt) {
    Text(
        stringResource(
            if (prompt is CreditPrompt.Free) {
                R.string.wishlist_poi_compose_confirm_title
            } else {
                R.string.wishlist_ai_spend_title
            },
        ),
    )
}

/**
 * Builds the prompt body. `Free` formats the remaining count with the fixed extra argument shown.
 * `Paid` picks the message with or without a balance, depending on whether the balance is known.
 */
@Composable
private fun CreditPromptMessage(prompt: CreditPrompt) {
    val body = when (prompt) {
        is CreditPrompt.Free -> stringResource(
            R.string.wishlist_ai_free_confirm,
            prompt.remaining,
            5,
        )
        is CreditPrompt.Paid -> if (prompt.balance == null) {
            // An unknown balance uses the message without a balance value.
            stringResource(R.string.wishlist_ai_spend_message, 1)
        } else {
            // A known balance is passed as the last format argument.
            stringResource(R.string.wishlist_ai_spend_message_balance, 1, prompt.balance)
        }
    }
    Text(body)
}

/**
 * Confirms an AI compose. The click clears the prompt, snapshots the input signature, works out
 * the expected credit cost, cancels any earlier job, raises the generating flag, and stores the
 * new `Job`, all in that order, so at most one compose run is tracked at a time.
 */
@Composable
private fun ComposeConfirmButton(
    model: WishlistContributionViewModel,
    compositionScope: CoroutineScope,
    catId: String,
    regionId: String,
    venueType: WishlistPoiVenue,
    suggestions: List<String>,
    onTag: (String) -> Unit,
    labelOf: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    onNotes: (String) -> Unit,
    regionName: String,
    creditPrompt: MutableState<CreditPrompt?>,
    score: MutableDoubleState,
    ratings: MutableState<Map<WishlistPoiDimension, Int>>,
    tags: MutableState<Set<String>>,
    highlights: MutableState<List<String>>,
    aiJob: MutableState<Job?>,
    aiGenerating: MutableState<Boolean>,
    notes: MutableState<String>,
    dineDate: MutableState<String>,
    occasion: MutableState<String>,
    composeRequest: MutableState<ComposeRequest?>,
    aiNotice: MutableState<Boolean>,
) {
    // The signature and credit count are taken before launch. The runner can then compare them
    // with the inputs as they stand when the result comes back, and with the cost that was agreed.
    TextButton(
        onClick = {
            creditPrompt.value = null
            val snapshot = currentSignature(score, ratings, tags, highlights)
            val expectedCredits = wishlistDraftExpectedCredits(model.credits.freeRemaining())
            aiJob.value?.cancel()
            aiGenerating.value = true
            aiJob.value = compositionScope.launch {
                // The launched job is assigned to `aiJob`, so a later keyword edit or confirm can
                // cancel it through `currentAiJob(aiJob)?.cancel()` or the cancel above.
                runWishlistCompose(
                    model = model,
                    catId = catId,
                    regionId = regionId,
                    venueType = venueType,
                    labelOf = labelOf,
                    expectedCredits = expectedCredits,
                    snapshot = snapshot,
                    regionName = regionName,
                    score = score,
                    ratings = ratings,
                    suggestions = suggestions,
                    tags = tags,
                    onTag = onTag,
                    onNotes = onNotes,
                    highlights = highlights,
                    notes = notes,
                    dineDate = dineDate,
                    occasion = occasion,
                    aiGenerating = aiGenerating,
                    composeRequest = composeRequest,
                    aiNotice = aiNotice,
                )
            }
        },
    ) {
        // Label of the confirm button.
        Text(stringResource(R.string.wishlist_poi_compose_confirm_go))
    }
}

/**
 * Cancelling clears the prompt and starts nothing.
 */
@Composable
private fun CancelPromptButton(creditPrompt: MutableState<CreditPrompt?>) {
    TextButton(onClick = { creditPrompt.value = null }) { Text(stringResource(R.string.wishlist_ai_spend_cancel)) }
}

/**
 * Hides the AI guide by setting its flag false.
 */
private fun dismissAiGuide(showAiGuide: MutableState<Boolean>) {
    showAiGuide.value = false
}

/**
 * Same effect as `dismissAiGuide`, written inline in the click lambda.
 */
@Composable
private fun DismissAiSheetButton(showAiGuide: MutableState<Boolean>) {
    TextButton(onClick = { showAiGuide.value = false }) { Text(stringResource(R.string.wishlist_ai_guide_dismiss)) }
}

/**
 * Review card used in the sheet. Read-only mode shows the rating as stars with one decimal, while
 * writable mode shows the rating bar, subscores, features, hints, title, body and a submit button.
 * Thumbnails appear in both modes, but only writable mode makes them removable.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ReviewCard(
    rating: Double,
    onRatingChange: (Double) -> Unit,
    dimensions: List<WishlistPoiDimension>,
    scores: Map<WishlistPoiDimension, Int>,
    onScoreChange: (WishlistPoiDimension, Int) -> Unit,
    featureKeys: List<String>,
    selectedFeatures: Set<String>,
    onFeatureToggle: (String) -> Unit,
    featureLabel: (String) -> String,
    dimensionLabel: (WishlistPoiDimension) -> String,
    hints: List<String>,
    title: String,
    onTitleChange: (String) -> Unit,
    onPublicChange: (Boolean) -> Unit,
    photoUris: List<String>,
    placeAddress: String,
    onAddPhotos: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onPhotoClick: (String) -> Unit,
    onClearPhotos: () -> Unit,
    body: String,
    onBodyChange: (String) -> Unit,
    onAnonymousChange: (Boolean) -> Unit,
    placeName: String,
    isPublic: Boolean,
    isAnonymous: Boolean,
    isSubmitting: Boolean,
    canSubmit: Boolean,
    showCandidates: Boolean,
    candidateSession: WishlistPoiCandidateSession,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onCandidateSelect: (String) -> Unit,
    onCandidateDismiss: () -> Unit,
    onCandidateRefresh: () -> Unit,
    isReadOnly: Boolean,
) {
    // All content sits inside `SurfaceCard`, which spaces its children 12dp apart.
    SurfaceCard {
        Text(
            text = placeName,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // A blank address adds no row, so no empty line appears under the name.
        if (placeAddress.isNotBlank()) {
            Text(
                text = placeAddress,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The type badge and the read-only rating share a wrapping row, so the rating drops to a
        // new line on narrow widths.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = CircleShape,
            ) {
                Text(
                    text = stringResource(R.string.wishlist_poi_review_type),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
            // 只读态：以星级与一位小数呈现综合评分
            if (isReadOnly) {
                // Stars and number sit in one row, with an 8dp gap between them.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 4.dp),
                ) {
                    AnimatedDecimalStars(
                        rating = rating,
                        size = 22.dp,
                        selectedColor = MaterialTheme.colorScheme.primary,
                        unselectedColor = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    // `Locale.US` keeps "." as the decimal separator whatever the device locale.
                    // For example, 3.75 is shown as "3.8".
                    Text(
                        text = "%.1f".format(Locale.US, rating),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }

        // Everything editable is skipped in read-only mode, so read-only cards only show the name,
        // address, badge, rating and thumbnails.
        if (!isReadOnly) {
            Text(stringResource(R.string.wishlist_poi_rating_title), style = MaterialTheme.typography.labelLarge)
            // The bar reports changes through `onRatingChange`. It does not write the rating
            // itself.
            DecimalRatingBar(
                rating = rating,
                onChange = onRatingChange,
                size = 28.dp,
                selectedColor = MaterialTheme.colorScheme.primary,
                unselectedColor = MaterialTheme.colorScheme.outlineVariant,
            )
            Text(
                text = stringResource(R.string.wishlist_poi_rating_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(stringResource(R.string.wishlist_poi_subscores_title), style = MaterialTheme.typography.labelLarge)
            // A dimension missing from `scores` is shown as 0, meaning no stars filled.
            dimensions.forEach { dimension ->
                DimensionStarRow(
                    label = dimensionLabel(dimension),
                    value = scores[dimension] ?: 0,
                    onValueChange = { onScoreChange(dimension, it) },
                )
            }
            Text(stringResource(R.string.wishlist_poi_features_title), style = MaterialTheme.typography.labelLarge)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chip selection is derived from `selectedFeatures` on each composition. Toggling
                // works only through `onFeatureToggle`.
                featureKeys.forEach { key ->
                    FilterChip(
                        selected = key in selectedFeatures,
                        onClick = { onFeatureToggle(key) },
                        label = { Text(featureLabel(key)) },
                    )
                }
            }
            // The hints panel is omitted entirely when there are no hints.
            if (hints.isNotEmpty()) {
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            stringResource(R.string.wishlist_poi_structured_hints_title),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        hints.forEach { hint ->
                            Text(
                                text = hint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        // The title field exists only in writable mode. Its text is fully controlled by `title`
        // and `onTitleChange`.
        if (!isReadOnly) {
            OutlinedTextField(
                value = title,
                onValueChange = onTitleChange,
                label = { Text(stringResource(R.string.wishlist_poi_note_title_optional)) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The body field has a minimum of 4 lines but no length cap here.
        if (!isReadOnly) {
            OutlinedTextField(
                value = body,
                onValueChange = onBodyChange,
                label = { Text(stringResource(R.string.wishlist_poi_note_body)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
        }

        // The add-photos row shows the button and the current photo count.
        if (!isReadOnly) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onAddPhotos) {
                    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = null)
                    Text(stringResource(R.string.wishlist_poi_photos_add))
                }
                // A bare number with no label, for example "3" for three photos.
                Text("${photoUris.size}", style = MaterialTheme.typography.bodySmall)
            }
        }
        // Thumbnails render even in read-only mode, so a published review still shows its photos.
        if (photoUris.isNotEmpty()) {
            // 每张缩略图右上角叠加叉叉徽章；可写时点击整图即移除。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                photoUris.forEach { uri ->
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clickable(enabled = !isReadOnly) { onRemovePhoto(uri) },
                    ) {
                        // The stored uri is passed through `resolvePostPhotoUrl` before loading,
                        // and `Crop` fills the 64dp square.
                        AsyncImage(
                            model = resolvePostPhotoUrl(uri),
                            contentDescription = null,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // The close badge is only a visual cue. The tap is handled by the
                        // enclosing box, not the badge.
                        if (!isReadOnly) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(3.dp)
                                    .size(20.dp)
                                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // The submit button's enabled state comes entirely from `canSubmit`.
        if (!isReadOnly) {
            Button(
                onClick = onSubmit,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.wishlist_poi_submit))
            }
        }
    }
}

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
                    // Header of the rating section.
                    Text(
                        text = stringResource(R.string.wishlist_poi_rate_header),
                        color = SysaTraColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The picker reports half steps, but `toInt()` drops the fraction before
                    // `onRate`. For example, 3.5 arrives as 3.
                    StarPicker(rating = rating, enabled = editable, onRating = { onRate(it.toInt()) }, modifier = Modifier.align(Alignment.CenterHorizontally))
                    // An invalid rating shows a tertiary-coloured prompt. A valid one shows
                    // `ratingLabel` in primary, semibold.
                    Text(
                        text = if (wishlistRatingValid(rating)) ratingLabel(rating) else stringResource(R.string.wishlist_poi_rate_prompt),
                        modifier = Modifier.fillMaxWidth(),
                        color = if (wishlistRatingValid(rating)) SysaTraColors.primary else SysaTraColors.textTertiary,
                        fontSize = 13.sp,
                        fontWeight = if (wishlistRatingValid(rating)) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                    // The note appears only for the moderation states `ModerationNote` knows.
                    ModerationNote(status = moderation)

                    // The whole subscore section, footer included, is hidden when no dimensions
                    // apply.
                    if (dimensions.isNotEmpty()) {
                        SectionLabel(text = stringResource(R.string.wishlist_poi_subscore_header))
                        // A missing value is shown as 0, and changes report the dimension along
                        // with the tapped value.
                        dimensions.forEach { dimension ->
                            SubscoreRow(
                                label = labelOf(dimension),
                                score = dimensionValues[dimension] ?: 0,
                                enabled = editable,
                                onScoreChange = { value -> onSubscoreChange(dimension, value) },
                            )
                        }
                        Caption(text = stringResource(R.string.wishlist_poi_subscore_footer))
                    }

                    // The feature section is hidden when there are no features.
                    if (features.isNotEmpty()) {
                        SectionLabel(text = stringResource(R.string.wishlist_poi_feature_header))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            features.forEach { feature ->
                                val selected = feature in selectedFeatures
                                // The click target is chosen from the current selection, so a
                                // selected chip reports deselect and an unselected one reports
                                // select.
                                SysaTraChip(
                                    selected = selected,
                                    onClick = if (selected) { { onFeatureDeselect(feature) } } else { { onFeatureSelect(feature) } },
                                    enabled = editable,
                                ) { Text(feature) }
                            }
                        }
                        Caption(text = stringResource(R.string.wishlist_poi_feature_footer))
                    }

                    // Keyword entry follows, with the typed field and an add link.
                    SectionLabel(text = stringResource(R.string.wishlist_poi_keyword_header))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `weight(1f)` gives the field all the row width the add link does not
                        // need.
                        FieldBox(modifier = Modifier.weight(1f)) {
                            TextField(
                                value = keywordInput,
                                onValueChange = onKeywordInput,
                                enabled = editable,
                                placeholder = keywordPlaceholder,
                                onSubmit = onKeywordSubmit,
                            )
                        }
                        // The add link is active only when editable and the input is non-blank.
                        // Input of "   " is blank, so the link stays disabled and drawn at 45%
                        // alpha.
                        Text(
                            text = stringResource(R.string.wishlist_poi_keyword_add),
                            modifier = Modifier.clickable(enabled = editable && keywordInput.isNotBlank(), onClick = onKeywordAdd),
                            color = SysaTraColors.primaryInk.copy(alpha = if (keywordInput.isNotBlank() && editable) 1f else 0.45f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Chips for the adopted keywords appear only when there are any.
                    if (keywords.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Deleting a keyword chip reports that keyword through
                            // `onRecentKeywordClick`.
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

                    // The recent-keywords header, its clear link and its chips are shown only when
                    // the list is non-empty.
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
                            // The clear link follows `editable` only, since the list around it is
                            // non-empty by this point.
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
                            // Tapping a recent keyword reports it through `onRecentKeywordSelect`.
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
                        // The label priority is generating, then refreshing, then the default
                        // action. While generating, the icon is replaced by the spinner.
                        ComposeButton(
                            text = when {
                                generating -> stringResource(R.string.wishlist_poi_compose_generating)
                                refreshing -> stringResource(R.string.wishlist_poi_compose_refresh)
                                else -> stringResource(R.string.wishlist_poi_compose_action)
                            },
                            isPro = true,
                            enabled = canCompose && editable,
                            showIcon = !generating,
                            isLoading = generating,
                            onClick = onCompose,
                        )
                        // The tags button never shows an icon or a spinner. Only `tagsAvailable`
                        // and `editable` decide whether it is enabled.
                        ComposeButton(
                            text = stringResource(R.string.wishlist_poi_compose_tags),
                            isPro = false,
                            enabled = tagsAvailable && editable,
                            showIcon = false,
                            isLoading = false,
                            onClick = onComposeTags,
                        )
                    }
                    // Explains why compose is unavailable when a rating is still required.
                    if (needsRating) Caption(text = stringResource(R.string.wishlist_poi_compose_needs_rating))

                    // Batch navigation appears only when there is more than one batch.
                    if (session.batches.size > 1) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The arrow dims when it cannot move back. Editability affects only
                            // the click, not the dimming.
                            Icon(
                                imageVector = Icons.Outlined.ChevronLeft,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clickable(enabled = session.canGoPrevious && editable, onClick = onPreviousBatch),
                                tint = SysaTraColors.textSecondary.copy(alpha = if (session.canGoPrevious) 1f else 0.35f),
                            )
                            // Shows a 1-based position. For example, `activeBatchIndex` 0 of 3
                            // batches reads as 1 of 3.
                            Text(
                                text = stringResource(R.string.wishlist_poi_compose_batch, session.activeBatchIndex + 1, session.batches.size),
                                modifier = Modifier.weight(1f),
                                color = SysaTraColors.textSecondary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            )
                            // Same rules as the back arrow, using `canGoNext`.
                            Icon(
                                imageVector = Icons.Outlined.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clickable(enabled = session.canGoNext && editable, onClick = onNextBatch),
                                tint = SysaTraColors.textSecondary.copy(alpha = if (session.canGoNext) 1f else 0.35f),
                            )
                        }
                    }
                    // Lists the candidates of the active batch only, each with its own adopt link.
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
                            // Adopting hands the whole candidate text to `onAdoptKeyword`.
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

                    // Comment section header.
                    SectionLabel(text = stringResource(R.string.wishlist_poi_comment_header))
                    // The box sets at least 108dp of height, so the multi-line comment field never
                    // collapses to one line.
                    FieldBox(modifier = Modifier.fillMaxWidth().heightIn(min = 108.dp)) {
                        // `maxLength` 200 matches the counter below and the caps in the note
                        // handlers.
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
                    // The counter shows the current length against 200 and turns red at 200 or
                    // more. For example, "200/200" is shown in the error colour.
                    Text(
                        text = stringResource(R.string.wishlist_poi_comment_count, comment.length, 200),
                        modifier = Modifier.fillMaxWidth(),
                        color = if (comment.length >= 200) SysaTraColors.error else SysaTraColors.textTertiary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.End,
                    )
                    Caption(text = stringResource(R.string.wishlist_poi_rate_footer))
}

/** Toggleable chips; a selected chip is also shown as checked. */
@Composable
private fun FlowRowScope.ToggleTagChips(
    tags: List<String>,
    selectedTags: Set<String>,
    tagLabel: (String) -> String,
    enabled: Boolean,
    onToggleTag: (String) -> Unit,
) {
    // The same `selected` flag sets both the highlight and the check mark.
    tags.forEach { tag ->
        val selected = tag in selectedTags
        // Passes `selected` positionally as `showCheck` too, so only selected chips show the check
        // icon.
        Chip(tagLabel(tag), selected, enabled, selected) {
            onToggleTag(tag)
        }
    }
}

/** Tags the contributor added themselves; tapping one removes it. */
@Composable
private fun FlowRowScope.CustomTagChips(
    tags: List<String>,
    enabled: Boolean,
    onRemoveTag: (String) -> Unit,
) {
    // Every custom tag is drawn as selected with a close icon in front.
    tags.forEach { tag ->
        Chip(tag, true, enabled, showCloseLead = true) {
            onRemoveTag(tag)
        }
    }
}

/** Suggested tags; tapping one adds it. */
@Composable
private fun FlowRowScope.SuggestedTagChips(
    tags: List<String>,
    enabled: Boolean,
    onAddTag: (String) -> Unit,
) {
    // Suggestions are drawn unselected with a plus icon in front.
    tags.forEach { tag ->
        Chip(tag, false, enabled, showPlusLead = true) {
            onAddTag(tag)
        }
    }
}

/** Single-line input with a placeholder shown while it is empty. */
@Composable
private fun SingleLineNoteField(
    onFocusChange: (Boolean) -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
) {
    // A one-line field that reports focus changes through `onFocusChange`.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocusChange(it.isFocused) },
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 15.sp),
        singleLine = true,
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder is drawn before `inner()`, so once text exists only the input
                // remains. It disappears as soon as `value` is non-empty.
                Text(placeholder, color = SysaTraColors.textTertiary, fontSize = 15.sp)
            }
            inner()
        },
    )
}

/** Multi-line comment input with at least 84dp of height. */
@Composable
private fun CommentField(
    onFocusChange: (Boolean) -> Unit,
    comment: String,
    onCommentChange: (String) -> Unit,
    enabled: Boolean,
) {
    // Multi-line because `singleLine` is left at its default. There is no length limit in this
    // field itself.
    BasicTextField(
        value = comment,
        onValueChange = onCommentChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 84.dp)
                .onFocusChanged { onFocusChange(it.isFocused) },
        enabled = enabled,
        readOnly = false,
        textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 16.sp),
        cursorBrush = SolidColor(SysaTraColors.primary),
        decorationBox = { inner ->
            if (comment.isEmpty()) {
                // The placeholder string is fixed here instead of taken as a parameter.
                Text(
                    stringResource(R.string.wishlist_poi_comment_placeholder),
                    color = SysaTraColors.textTertiary,
                    fontSize = 16.sp
                )
            }
            inner()
        },
    )
}

/** Label for a rating in half-star steps; anything not matched falls back to the 5-star label. */
@Composable
private fun ratingLabel(rating: Double): String =
    stringResource(
        when (rating) {
            // The match uses exact Double equality, so 3.7, 0.5 or 0.0 all fall to the `else`
            // label. The sheet calls this only after `wishlistRatingValid` accepts the rating.
            1.0 -> R.string.wishlist_poi_rate_1
            1.5 -> R.string.wishlist_poi_rate_1_5
            2.0 -> R.string.wishlist_poi_rate_2
            2.5 -> R.string.wishlist_poi_rate_2_5
            3.0 -> R.string.wishlist_poi_rate_3
            3.5 -> R.string.wishlist_poi_rate_3_5
            4.0 -> R.string.wishlist_poi_rate_4
            4.5 -> R.string.wishlist_poi_rate_4_5
            else -> R.string.wishlist_poi_rate_5
        },
    )

// Five-star rating row; tapping or dragging across it reports the rating under the pointer.
@Composable
private fun StarPicker(
    rating: Double,
    enabled: Boolean,
    onRating: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The star and gap sizes must match the 44dp `StarGlyph` box and the 6dp row spacing below, or
    // the x-to-rating mapping will drift from what is drawn.
    val density = LocalDensity.current
    // Converted once per composition with the current density, and used as `pointerInput` keys so
    // a density change restarts the gesture handler.
    val starPx = with(density) { 44.dp.toPx() }
    // Same 6dp as the `spacedBy` below, in pixels.
    val gapPx = with(density) { 6.dp.toPx() }
    // The `pointerInput` keys include `enabled`, so toggling editability restarts the handler.
    Row(
        modifier = modifier
            .pointerInput(enabled, starPx, gapPx) {
                // When disabled, the handler returns right away, so no gestures are read and no
                // ratings are reported.
                if (!enabled) return@pointerInput
                // The system touch slop decides when a press has turned into a drag.
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    // `requireUnconsumed = false` lets the picker see a down even if another
                    // handler consumed it first.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var moved = false
                    val startPx = down.position.x
                    // Converts the press x position to a rating so a plain tap sets a value.
                    val startRating = wishlistPoiRatingAtX(
                        xPx = startPx,
                        starWidthPx = starPx,
                        gapPx = gapPx,
                    )
                    // Consumed so other handlers on the same pointer do not also act on it.
                    down.consume()
                    // Reported on down, before any movement, so a tap alone sets the rating.
                    onRating(startRating)
                    // Tracks the same pointer until it lifts or another pointer takes over.
                    while (true) {
                        val event = awaitPointerEvent()
                        // An event with no changes ends the gesture.
                        val change = event.changes.lastOrNull() ?: break
                        // A release, or a change from a different pointer, ends tracking for this
                        // gesture.
                        if (!change.pressed || change.id != down.id) break
                        // `moved` latches. With a slop of 8px and a start at 100px, a move to
                        // 105px reports nothing, 110px starts reporting, and a later move back to
                        // 104px still reports.
                        if ((change.position.x - startPx).absoluteValue > touchSlop) moved = true
                        // Every tracked move is consumed, even before the slop is passed.
                        change.consume()
                        // Before the slop is passed, only the down rating stands, so small jitter
                        // does not change the value.
                        if (moved) {
                            onRating(
                                wishlistPoiRatingAtX(
                                    xPx = change.position.x,
                                    starWidthPx = starPx,
                                    gapPx = gapPx,
                                ),
                            )
                        }
                    }
                }
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always draws five stars, each choosing its glyph from the current rating via
        // `wishlistPoiStarGlyph`.
        for (star in 1..5) {
            StarGlyph(wishlistPoiStarGlyph(star, rating))
        }
    }
}

/**
 * Draws one rating star: outlined when empty, filled, or a half star made by
 * clipping a filled star to the left half over an outlined one.
 */
@Composable
private fun StarGlyph(glyph: WishlistPoiStarGlyph) {
    // The 44dp box matches `starPx` in `StarPicker`, while the icon inside is 32dp.
    Box(
        modifier = Modifier.size(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The `when` covers all three glyph kinds.
        when (glyph) {
            // An empty star is an outlined icon in the faded tertiary colour.
            WishlistPoiStarGlyph.Empty -> {
                Icon(
                    imageVector = Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = SysaTraColors.textTertiary.copy(alpha = 0.45f),
                )
            }
            // A filled star uses the primary colour.
            WishlistPoiStarGlyph.Filled -> {
                Icon(
                    imageVector = Icons.Filled.FilledStar,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = SysaTraColors.primary,
                )
            }
            // A half star stacks a faded outline with a clipped filled star over it.
            WishlistPoiStarGlyph.Half -> {
                Box(modifier = Modifier.size(32.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.Star,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        tint = SysaTraColors.textTertiary.copy(alpha = 0.45f),
                    )
                    // A box half as wide with `clipToBounds` acts as the mask for the left half.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(0.5f)
                            .clipToBounds(),
                    ) {
                        // `wrapContentWidth(unbounded = true)` keeps the filled icon at its full
                        // 32dp instead of squeezing it into the 16dp box, so the clip shows
                        // exactly its left half.
                        Icon(
                            imageVector = Icons.Filled.FilledStar,
                            contentDescription = null,
                            modifier = Modifier
                                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                                .size(32.dp),
                            tint = SysaTraColors.primary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One subscore row, with a label on the left and five tappable stars on the right.
 */
@Composable
private fun SubscoreRow(label: String, score: Int, enabled: Boolean, onScoreChange: (Int) -> Unit) {
    // The label takes the remaining width, so the stars line up at the row end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = SysaTraColors.textSecondary,
        )
        Row(verticalAlignment = Alignment.Top) {
            // Five stars; the ones up to the current score are filled.
        for (i in 1 until 6) {
                // Each star is a 36dp target with 10dp padding, giving a 16dp icon. A tap reports
                // that star's number, and re-tapping the current value reports the same number
                // again.
                Icon(
                    imageVector = if (i <= score) Icons.Filled.Star else Icons.Outlined.OutlinedStar,
                    contentDescription = null,
                    tint = if (i <= score) SysaTraColors.primary else SysaTraColors.textTertiary.copy(alpha = 0.45f),
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(enabled = enabled) { onScoreChange(i) }
                        .padding(10.dp),
                )
            }
        }
    }
}

/**
 * Photo card with a title, subtitle and caption over a horizontal thumbnail scroller.
 */
@Composable
private fun PhotoCard(
    photos: List<WishlistGpsStill>,
    title: String,
    subtitle: String,
    caption: String,
    onClick: () -> Unit,
    selected: Boolean,
    onTap: (Int, WishlistPoiPhotoTap) -> Unit,
) {
    // Uses the same surface styling as the review card.
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, color = SysaTraColors.textPrimary)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, fontSize = 12.sp, color = SysaTraColors.textTertiary)
            }
            Text(caption, fontSize = 12.sp, color = SysaTraColors.textTertiary)
        }
        Spacer(Modifier.height(10.dp))
        // `onClick` is wired as the scroller's long-press action, while taps arrive with an index
        // through `onTap`.
        PoiHorizontalThumbnailScroller(
            tasks = photos,
            selected = selected,
            contentPadding = PaddingValues(0.dp),
            onLongPress = onClick,
            onTap = onTap,
        )
    }
}

private val GuideMark = Color(0xFFF7E3B0)

/**
 * Category ids in display order. Each id must have a matching entry in `CategoryLabelRes`.
 */
private val CategoryIds = listOf(
    "street",
    "architecture",
    "nature",
    "food",
    "night_city",
    "history",
    "art",
    "people"
)

/**
 * Maps each category id to its label resource. A lookup for an id not listed here returns null.
 */
private val CategoryLabelRes: Map<String, Int> = mapOf(
    "street" to R.string.wishlist_poi_category_street,
    "architecture" to R.string.wishlist_poi_category_architecture,
    "nature" to R.string.wishlist_poi_category_nature,
    "food" to R.string.wishlist_poi_category_food,
    "night_city" to R.string.wishlist_poi_category_night_city,
    "history" to R.string.wishlist_poi_category_history,
    "art" to R.string.wishlist_poi_category_art,
    "people" to R.string.wishlist_poi_category_people
)

/**
 * The steps of the contribute flow. Only `Error` carries data, its message. The other steps are
 * singletons that can be compared by identity.
 */
internal sealed interface ContributeStep {
    data object Loading : ContributeStep
    data object NeedsBinding : ContributeStep
    data object Form : ContributeStep
    data object Done : ContributeStep
    data object AlreadyMastered : ContributeStep
    data class Error(
        val message: String
    ) : ContributeStep
}

/**
 * Location choice for a place. The coordinates default to null, so modes without a point need no
 * values.
 */
private data class PoiLocationDraft(
    val mode: LocationMode,
    val lat: Double? = null,
    val lng: Double? = null
)

/**
 * The location modes used by `PoiLocationDraft`.
 */
private enum class LocationMode {
    NONE,
    USE_STILL,
    PICK, EMPTY
}

/**
 * Small secondary-coloured caption text at 11sp.
 */
@Composable
private fun Caption(
    text: String
) {
    Text(
        text, color = SysaTraColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium
    )
}

// This excerpt holds the photo preview dialog of the wishlist contribution sheet and a small
// helper that runs an optional click callback.
private fun invokeOptionalCallback(callback: (() -> Unit)?) {
    // A null callback does nothing, with no error.
    callback?.invoke()
}

/**
 * Pairs a local contribution image with its caption.
 */
private data class EditablePoiImage(
    val localImage: WishlistContributionImage,
    val caption: String
)

/**
 * Holds the category picker's labels. The only label is the photo one.
 */
private data class CategoryPickerLabels(
    val photo: String
)

/**
 * Must be called from composition, because it reads string resources.
 */
@Composable
private fun categoryPickerLabels(): CategoryPickerLabels = CategoryPickerLabels(
    photo = stringResource(R.string.contribution_category_photo)
)

/**
 * Rounded card container. `clip` runs before `background` so the fill follows the 16dp corners,
 * and children are spaced 12dp apart.
 */
@Composable
private fun SurfaceCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SysaTraColors.Surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * Section heading at 13sp semibold in the secondary text colour.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = SysaTraColors.TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// Shows a note only for "pending" and "rejected" moderation states.
@Composable
private fun ModerationNote(status: String) {
    // The match is exact and case-sensitive. "Pending" or "approved" yield null, so nothing is
    // drawn.
    val label = when (status) {
        "pending" -> stringResource(R.string.wishlist_poi_moderation_pending)
        "rejected" -> stringResource(R.string.wishlist_poi_moderation_rejected)
        else -> null
    }
    if (label != null) {
        Text(
            text = label,
            color = SysaTraColors.TextSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * The caller's modifier is applied before the clip, border and padding, so size rules such as
 * `weight` or `heightIn` wrap the whole framed box.
 */
@Composable
private fun FieldBox(modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(SysaTraColors.Background)
            .border(1.dp, SysaTraColors.Border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        content()
    }
}

/**
 * Pill chip. `isSelected` sets the colours, and each leading-icon flag is independent, so several
 * icons can show at once.
 */
@Composable
private fun Chip(
    label: String,
    isSelected: Boolean,
    enabled: Boolean,
    showCheck: Boolean = false,
    showCloseLead: Boolean = false,
    showPlusLead: Boolean = false,
    onClick: () -> Unit,
) {
    // One content colour drives the text and every leading icon.
    val content = if (isSelected) SysaTraColors.primaryInk else SysaTraColors.textSecondary
    // The border and background both switch with selection. The click area is clipped to the pill.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isSelected) SysaTraColors.primarySubtle else SysaTraColors.background)
            .border(
                1.dp,
                if (isSelected) SysaTraColors.primary else SysaTraColors.border,
                CircleShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon, drawn first when enabled.
        if (showCheck) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        if (showCloseLead) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        if (showPlusLead) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = content,
            )
        }
        Text(
            text = label,
            color = content,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * in-Card pill 버튼.
 *
 *  - disabled = opacity 0.45 (아이콘 + text)
 *  - loading = CircularProgressIndicator, 아니면 showIcon 시 AutoAwesome 아이콘
 */
@Composable
private fun ComposeButton(
    text: String,
    isPro: Boolean,
    enabled: Boolean,
    showIcon: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // One alpha is applied to the icon and text, but not to the spinner.
    val alpha = if (enabled) 1f else 0.45f
    // Only the pro variant gets a filled background.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isPro) SysaTraColors.primarySubtle else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes precedence over the icon. `showIcon` matters only when not loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = SysaTraColors.primaryInk,
                strokeWidth = 1.5.dp,
            )
        } else if (showIcon) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SysaTraColors.primaryInk.copy(alpha = alpha),
            )
        }
        // The pro variant uses the ink colour and the plain variant uses secondary text, both
        // faded when disabled.
        Text(
            text = text,
            color = (if (isPro) SysaTraColors.primaryInk else SysaTraColors.textSecondary)
                .copy(alpha = alpha),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 컬렉션 anchor 좌표 helper — placePoints 첫 좌표 반환 (없으면 null).
 */
internal fun wishlistPlaceAnchor(
    points: List<WishlistPlacePointDto>,
): WishlistContributionPoint? =
    points.firstOrNull()?.let {
        // Only the first point is used. For example, [(35.1,129.0),(35.2,129.1)] gives
        // (35.1,129.0), and an empty list gives null.
        WishlistContributionPoint(latitude = it.lat, longitude = it.lng)
    }

// Small state setters that the sheet's lambdas use to write values into Compose state.

private fun setDimensionScores(state: MutableState<Map<WishlistPoiDimension, Int>>, map: Map<WishlistPoiDimension, Int>) {
    // Replaces the whole map. The handlers always pass a newly built map.
    state.value = map
}

/**
 * Replaces the selected set.
 */
private fun setSelectedTags(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun setOptionList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setDraftText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setChoiceList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

/**
 * Internal, so other files in the module can replace the candidate session as well.
 */
internal fun setSession(state: MutableState<WishlistPoiCandidateSession>, session: WishlistPoiCandidateSession) {
    state.value = session
}

private fun setInputText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCount(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

/**
 * Internal, unlike most setters here, so the comment text can be set from elsewhere in the module.
 */
internal fun setCommentText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Takes only a non-null request. Clearing goes through `clearComposeRequest` or direct null
 * writes.
 */
private fun setComposeRequest(state: MutableState<ComposeRequest?>, request: ComposeRequest) {
    state.value = request
}

/**
 * Like `setComposeRequest`, this can only open a prompt. Closing one writes null directly.
 */
private fun setCreditPrompt(state: MutableState<CreditPrompt?>, prompt: CreditPrompt) {
    state.value = prompt
}

/**
 * Accepts null, so this setter can both store a newly launched job and forget the old one.
 */
private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
