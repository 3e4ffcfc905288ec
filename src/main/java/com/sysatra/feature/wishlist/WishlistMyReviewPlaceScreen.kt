/*
 * Shows one review the user wrote for a place, found by poiId in the reviews view model's state,
 * with place details, the user's photo and two actions. Data flows from viewModel.uiState into a
 * remembered dto, which domain helpers turn into the place, rating text, moderation text and
 * region. Two remembered flags control overlays: one opens WishlistPoiReviewsSheet, which loads
 * reviews and sends reports through the view model, and the other passes the place to
 * WishlistNavigationHost. Until a matching item appears, the body shows only a loading message
 * while state.loading is true, and is empty otherwise.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius
import com.sysatra.core.model.MyPoiReviewDto
import com.sysatra.feature.wishlist.domain.WishlistMyReviewStatus
import com.sysatra.feature.wishlist.domain.wishlistMyReviewPlace
import com.sysatra.feature.wishlist.domain.wishlistMyReviewRatingText
import com.sysatra.feature.wishlist.domain.wishlistMyReviewRegion
import com.sysatra.feature.wishlist.domain.wishlistMyReviewStatus
import com.sysatra.feature.wishlist.domain.wishlistPlaceCanNavigate

/** Отдельный экран отзыва пользователя с деталями места, фото и действиями. */
@Composable
fun WishlistMyReviewPlaceScreen(
    poiId: String,
    onBack: () -> Unit,
    viewModel: WishlistReviewsViewModel,
) {
    // Collection follows the lifecycle, and each new state recomposes the screen and repeats the
    // poiId lookup below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds the last matching item across recompositions, so a later state without this poiId
    // keeps showing the earlier review instead of going back to the empty branch.
    var dto by remember { mutableStateOf<MyPoiReviewDto?>(null) }
    // Assigns only when a match is found; a miss leaves dto unchanged.
    state.items.find { it.poiId == poiId }?.let { dto = it }
    // A local copy lets the null check in the when below smart-cast, which a delegated var does
    // not allow.
    val review = dto
    var showPlaceReviewsSheet by remember { mutableStateOf(false) }
    var showNavigateChooser by remember { mutableStateOf(false) }
    // These strings are resolved here, during composition, because stringResource is composable
    // and the submitReport lambda below runs outside composition.
    val reportReason = stringResource(R.string.wishlist_poi_report_reason)
    val reportDone = stringResource(R.string.wishlist_poi_report_done)
    val reportFailed = stringResource(R.string.wishlist_poi_submit_failed)

    Scaffold(
        topBar = {
            WishlistBackBar(onBack, title = review?.displayName.orEmpty())
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        when {
            // With no review and loading false, nothing is drawn under the top bar, and the top
            // bar title is an empty string.
            review == null -> {
                if (state.loading) {
                    Text(
                        text = stringResource(R.string.wishlist_loading),
                        modifier = Modifier.padding(padding).padding(16.dp),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
            else -> {
                val place = wishlistMyReviewPlace(review)
                val ratingText = wishlistMyReviewRatingText(review.rating)
                // Only the Pending and Rejected statuses add a line; a null result from the mapper
                // leaves moderationText null, and the line is skipped.
                val moderationText = when (wishlistMyReviewStatus(review.reviewStatus)) {
                    WishlistMyReviewStatus.Pending -> stringResource(R.string.wishlist_place_moderation_pending)
                    WishlistMyReviewStatus.Rejected -> stringResource(R.string.wishlist_place_moderation_rejected)
                    null -> null
                }
                val region = wishlistMyReviewRegion(review)
                // A missing image and a missing url both become an empty string, so the single
                // blank check below covers both cases.
                val myImageUrl = review.myImage?.url.orEmpty()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text(
                        text = review.displayName,
                        color = SysaTraColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The region line is left out when the helper returns blank text, so no empty
                    // gap with top padding appears.
                    if (region.isNotBlank()) {
                        Text(
                            text = region,
                            color = SysaTraColors.textSecondary,
                            fontSize = 15.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    // A null rating text from the helper removes the whole rating line.
                    ratingText?.let { rating ->
                        Text(
                            text = stringResource(R.string.wishlist_my_rating, rating),
                            color = SysaTraColors.primaryInk,
                            fontSize = 15.sp,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    moderationText?.let { text ->
                        Text(
                            text = text,
                            color = SysaTraColors.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    // A blank comment is skipped, so whitespace alone does not leave an empty
                    // 12.dp gap.
                    if (review.comment.isNotBlank()) {
                        Text(
                            text = review.comment,
                            color = SysaTraColors.textPrimary,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    if (myImageUrl.isNotBlank()) {
                        // The photo is cropped to a 96.dp rounded square; the subtle background
                        // shows while the image loads or if it fails.
                        AsyncImage(
                            model = myImageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .size(96.dp)
                                .clip(RoundedCornerShape(SysaTraRadius.sm.dp))
                                .background(SysaTraColors.primarySubtle),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    HorizontalDivider(color = SysaTraColors.border, modifier = Modifier.padding(top = 16.dp))
                    // clickable comes before the vertical padding, so the whole 14.dp-padded row
                    // is the tap target, not only the text.
                    Text(
                        text = stringResource(R.string.wishlist_poi_see_reviews),
                        color = SysaTraColors.primary,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showPlaceReviewsSheet = true }
                            .padding(vertical = 14.dp),
                    )
                    // The navigate row and its divider appear only when the helper says the place
                    // can be navigated to.
                    if (wishlistPlaceCanNavigate(place)) {
                        HorizontalDivider(color = SysaTraColors.border)
                        Text(
                            text = stringResource(R.string.wishlist_navigate),
                            color = SysaTraColors.primary,
                            fontSize = 16.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { showNavigateChooser = true }
                                .padding(vertical = 14.dp),
                        )
                    }
                }

                if (showPlaceReviewsSheet) {
                    // The report callback turns the view model's Result into a message: success
                    // gives reportDone, and failure gives the exception message if it is not
                    // blank, else reportFailed. For example, a failure with message "" shows
                    // reportFailed.
                    WishlistPoiReviewsSheet(
                        target = WishlistReviewsTarget(poiId = review.poiId, placeName = review.displayName),
                        loadAll = viewModel::placeReviews,
                        submitReport = { reviewId ->
                            viewModel.reportPlaceReview(reviewId, reportReason)
                                .map { reportDone }
                                .getOrElse { throwable ->
                                    throwable.message?.takeIf { it.isNotBlank() } ?: reportFailed
                                }
                        },
                        onDismiss = { showPlaceReviewsSheet = false },
                    )
                }
                // The host is always composed; it gets the place only while showNavigateChooser is
                // true, and null otherwise, which keeps it hidden. onDismiss clears the flag.
                WishlistNavigationHost(
                    dto = if (showNavigateChooser) place else null,
                    onDismiss = { showNavigateChooser = false },
                )
            }
        }
    }
}
