/*
 * Submits a wishlist contribution through the view model, reading the inputs from Compose state
 * holders, and then acts on the outcome. On Saved or Partial it stores a published snapshot if the
 * rating passes wishlistRatingValid, clears the stored draft and calls onSaved. Saved also calls
 * onDismiss. Partial keeps the form open and shows its message, while Failed only sets the error
 * text. The saving flag is reset once submit returns.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPoiCandidateSession
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.wishlistRatingValid

internal suspend fun submitWishlistContribution(
    viewModel: WishlistContributionViewModel,
    poiId: String,
    photos: List<WishlistGpsStill>,
    contributionEligible: Boolean,
    existingImageUrl: String?,
    bound: List<WishlistGpsStill>,
    placeLatitude: Double?,
    placeLongitude: Double?,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    rating: MutableDoubleState,
    comment: MutableState<String>,
    selectedId: MutableState<String?>,
    saving: MutableState<Boolean>,
    subscores: MutableState<Map<WishlistPoiDimension, Int>>,
    featureTags: MutableState<Set<String>>,
    keywords: MutableState<List<String>>,
    keywordDraft: MutableState<String>,
    session: MutableState<WishlistPoiCandidateSession>,
    errorText: MutableState<String?>,
) {
    // This is null when nothing is selected or when the selected id matches none of the photos,
    // and submit then gets no photo.
    val choice = photos.find { it.id == selectedId.value }
    // An already stored image lets the submission go through without a new photo upload.
    val allowSkipPhoto = !existingImageUrl.isNullOrBlank()
    val outcome =
        viewModel.submit(
            poiId = poiId,
            rating = rating.doubleValue,
            comment = comment.value,
            photo = choice,
            contributionEligible = contributionEligible,
            hasExistingImage = allowSkipPhoto,
            bound = bound,
            placeLatitude = placeLatitude,
            placeLongitude = placeLongitude,
        )
    // This is cleared before the outcome is checked, so the saving state ends for every outcome
    // that submit returns.
    saving.value = false
    when (outcome) {
        WishlistPoiSubmitOutcome.Saved -> {
            // The snapshot of all the form state is stored only for a valid rating, but the draft
            // below is cleared either way.
            if (wishlistRatingValid(rating.doubleValue)) {
                viewModel.memory.savePublished(
                    poiId,
                    snapshot(
                        rating,
                        comment,
                        subscores,
                        featureTags,
                        keywords,
                        keywordDraft,
                        selectedId,
                        session,
                    ),
                )
            }
            viewModel.memory.clearDraft(poiId)
            onSaved()
            onDismiss()
        }
        is WishlistPoiSubmitOutcome.Partial -> {
            if (wishlistRatingValid(rating.doubleValue)) {
                viewModel.memory.savePublished(
                    poiId,
                    snapshot(
                        rating,
                        comment,
                        subscores,
                        featureTags,
                        keywords,
                        keywordDraft,
                        selectedId,
                        session,
                    ),
                )
            }
            viewModel.memory.clearDraft(poiId)
            onSaved()
            errorText.value = outcome.message
        }
        is WishlistPoiSubmitOutcome.Failed -> errorText.value = outcome.message
    }
}
