package com.sysatra.feature.wishlist

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiPolarity
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    // Cleared before the when so the confirm dialog closes for every request, including Ai. The
    // request parameter still holds the confirmed value.
    composeRequest.value = null
    when (request) {
        ComposeRequest.Tags -> applyTags(catId, regionId, venueType, labelOf, ratings, suggestions, tags, onTag, highlights, occasion, notes)
        is ComposeRequest.Adopt -> notes.value = request.text.take(200)
        // An Ai request is only dismissed here. Nothing is started from this path.
        ComposeRequest.Ai -> {}
    }
}

@Composable
private fun DismissRequestButton(composeRequest: MutableState<ComposeRequest?>) {
    TextButton(onClick = { composeRequest.value = null }) { Text(stringResource(R.string.wishlist_ai_review_cancel)) }
}

private fun clearCreditPrompt(creditPrompt: MutableState<CreditPrompt?>) {
    creditPrompt.value = null
}

@Composable
private fun CreditPromptTitle(prompt: CreditPrompt) {
    Text(
        stringResource(
            if (prompt is CreditPrompt.Free) {
                // Only a Free prompt uses the compose confirmation title. Every Paid prompt shows
                // the spend title.
                R.string.wishlist_poi_compose_confirm_title
            } else {
                R.string.wishlist_ai_spend_title
            },
        ),
    )
}

@Composable
private fun CreditPromptMessage(prompt: CreditPrompt) {
    val body = when (prompt) {
        is CreditPrompt.Free -> stringResource(
            R.string.wishlist_ai_free_confirm,
            prompt.remaining,
            5,
        )
        is CreditPrompt.Paid -> if (prompt.balance == null) {
            // When the balance is unknown (null), the message without a balance is used, so no
            // empty value is formatted in.
            stringResource(R.string.wishlist_ai_spend_message, 1)
        } else {
            stringResource(R.string.wishlist_ai_spend_message_balance, 1, prompt.balance)
        }
    }
    Text(body)
}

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
    // The credit prompt is cleared first so the dialog closes. The signature and expected credits
    // are read before launch, so the run works from the draft and free balance at the moment of
    // confirmation, not from whatever they are when the coroutine resumes.
    TextButton(
        onClick = {
            creditPrompt.value = null
            val snapshot = currentSignature(score, ratings, tags, highlights)
            val expectedCredits = wishlistDraftExpectedCredits(model.credits.freeRemaining())
            aiJob.value?.cancel()
            aiGenerating.value = true
            aiJob.value = compositionScope.launch {
                // Any earlier job was cancelled just before this launch, and the new Job replaces
                // it in aiJob. This keeps at most one compose run writing into the shared states
                // at a time. aiGenerating is already true when the coroutine starts.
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
        Text(stringResource(R.string.wishlist_poi_compose_confirm_go))
    }
}

@Composable
private fun CancelPromptButton(creditPrompt: MutableState<CreditPrompt?>) {
    TextButton(onClick = { creditPrompt.value = null }) { Text(stringResource(R.string.wishlist_ai_spend_cancel)) }
}

private fun dismissAiGuide(showAiGuide: MutableState<Boolean>) {
    showAiGuide.value = false
}

@Composable
private fun DismissAiSheetButton(showAiGuide: MutableState<Boolean>) {
    TextButton(onClick = { showAiGuide.value = false }) { Text(stringResource(R.string.wishlist_ai_guide_dismiss)) }
}

// Maps each facet and polarity to its localized phrase.
@Composable
private fun phraseLookup(): (WishlistPoiDimension, WishlistPoiPolarity) -> String {
    val taskPos = stringResource(R.string.wishlist_poi_facet_taste_positive)
    val tasteNeg = stringResource(R.string.wishlist_poi_facet_taste_negative)
    val ambPos = stringResource(R.string.wishlist_poi_facet_ambience_positive)
    val ambNeg = stringResource(R.string.wishlist_poi_facet_ambience_negative)
    val svcPos = stringResource(R.string.wishlist_poi_facet_service_positive)
    val svcNeg = stringResource(R.string.wishlist_poi_facet_service_negative)
    val locPos = stringResource(R.string.wishlist_poi_facet_location_positive)
    val locNeg = stringResource(R.string.wishlist_poi_facet_location_negative)
    val roomPos = stringResource(R.string.wishlist_poi_facet_room_positive)
    val roomNeg = stringResource(R.string.wishlist_poi_facet_room_negative)
    val designPos = stringResource(R.string.wishlist_poi_facet_design_positive)
    val designNeg = stringResource(R.string.wishlist_poi_facet_design_negative)
    val breakfastPos = stringResource(R.string.wishlist_poi_facet_breakfast_positive)
    val breakfastNeg = stringResource(R.string.wishlist_poi_facet_breakfast_negative)
    // Keyed on all fourteen strings so the lambda is rebuilt whenever a configuration change
    // alters any phrase. Without these keys it would keep returning the text from the first
    // composition.
    return remember(
        taskPos,
        tasteNeg,
        ambPos,
        ambNeg,
        svcPos,
        svcNeg,
        locPos,
        locNeg,
        roomPos,
        roomNeg,
        designPos,
        designNeg,
        breakfastPos,
        breakfastNeg,
    ) {
        { dim, polarity ->
            when (dim) {
                // Any polarity other than Positive selects the negative phrase. This holds for
                // every dimension below.
                WishlistPoiDimension.Taste -> if (polarity == WishlistPoiPolarity.Positive) taskPos else tasteNeg
                WishlistPoiDimension.Ambience -> if (polarity == WishlistPoiPolarity.Positive) ambPos else ambNeg
                WishlistPoiDimension.Service -> if (polarity == WishlistPoiPolarity.Positive) svcPos else svcNeg
                WishlistPoiDimension.Location -> if (polarity == WishlistPoiPolarity.Positive) locPos else locNeg
                WishlistPoiDimension.Room -> if (polarity == WishlistPoiPolarity.Positive) roomPos else roomNeg
                WishlistPoiDimension.Design -> if (polarity == WishlistPoiPolarity.Positive) designPos else designNeg
                WishlistPoiDimension.Breakfast -> if (polarity == WishlistPoiPolarity.Positive) breakfastPos else breakfastNeg
            }
        }
    }
}
