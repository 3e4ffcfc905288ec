/*
 * Runs one round of review-text generation for a place. Screen state is turned into facets,
 * keywords and a handwritten comment, sent to model.generate, and the outcome is applied only if
 * the inputs still match the signature the caller captured. Results go back through the passed-in
 * Compose states: a Ready batch extends the candidate session, Insufficient raises a flag, and the
 * other outcomes set errorText.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiPolarity
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistPoiEffectiveKeywords
import com.sysatra.feature.wishlist.domain.wishlistPoiHandwrittenComment
import com.sysatra.feature.wishlist.domain.wishlistPoiRequestFacets

internal suspend fun generateWishlistContribution(
    model: WishlistContributionViewModel,
    poiId: String,
    placeName: String,
    venue: WishlistPoiVenue,
    phraseOf: (WishlistPoiDimension, WishlistPoiPolarity) -> String,
    expected: Int,
    signature: String,
    composeFailed: String,
    rating: MutableDoubleState,
    subscores: MutableState<Map<WishlistPoiDimension, Int>>,
    featureIds: List<String>,
    featureTags: MutableState<Set<String>>,
    featurePhrase: (String) -> String,
    dimensionName: (WishlistPoiDimension) -> String,
    keywords: MutableState<List<String>>,
    keywordDraft: MutableState<String>,
    comment: MutableState<String>,
    session: MutableState<WishlistPoiCandidateSession>,
    generating: MutableState<Boolean>,
    showInsufficient: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    // Each scored dimension is phrased as its display name plus the score out of five, so a score
    // of 4 renders as "<name> 4/5".
    val request = wishlistPoiRequestFacets(
        scores = subscores.value,
        featurePhrases = featurePhrases(featureIds, featureTags, featurePhrase),
        kind = venue,
        phrase = phraseOf,
        clause = { dimension, value -> "${dimensionName(dimension)} $value/5" },
    )
    val kws = wishlistPoiEffectiveKeywords(keywords.value, keywordDraft.value)
    // Earlier bodies are trimmed, blanks are dropped and duplicates are merged into a set before
    // they are passed with the user's comment.
    val textOf = wishlistPoiHandwrittenComment(
        comment.value,
        session.value.previousBodies.map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
    )
    // Unlike the set built for the comment above, previousBodies is sent here as it stands,
    // without trimming.
    val outcome = model.generate(
        poiId = poiId,
        placeName = placeName,
        rating = rating.doubleValue,
        venueKind = when (venue) {
            // The when is used as a value, so each venue case needs a string here before the code
            // compiles.
            WishlistPoiVenue.Dining -> "dining"
            WishlistPoiVenue.Lodging -> "lodging"
            WishlistPoiVenue.Other -> "other"
        },
        facets = request,
        keywords = kws,
        userComment = textOf,
        previousBodies = session.value.previousBodies,
        expectedCredits = expected,
    )
    // Inputs changed while generating: discard this outcome.
    val unchanged = currentSignature(
        rating,
        subscores,
        featureTags,
        keywords,
    ) == signature
    // The flag is cleared before the staleness check, so the busy state ends even when the outcome
    // is thrown away.
    generating.value = false
    if (!unchanged) return
    // If appendBatch returns null, the session stays as it was.
    when (outcome) {
        is WishlistPoiGenerateOutcome.Ready ->
            session.value = (session.value.appendBatch(outcome.texts, signature)) ?: session.value

        WishlistPoiGenerateOutcome.Insufficient -> showInsufficient.value = true
        // Both outcomes show the same composeFailed message.
        WishlistPoiGenerateOutcome.Mismatch, WishlistPoiGenerateOutcome.Failed ->
            errorText.value = composeFailed
    }
}
