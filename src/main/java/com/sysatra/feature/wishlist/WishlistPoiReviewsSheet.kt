/*
 * Shows every review of one place in a modal sheet, loading them once for each place id the sheet
 * is given. The list, the failure flag and the report message are all remembered against
 * `target.poiId`, so pointing the sheet at another place clears them and loads again. Reporting
 * runs `submitReport` in the sheet's coroutine scope and shows whatever text comes back.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPoiReviewDto
import com.sysatra.feature.wishlist.domain.wishlistPoiAverageText
import kotlinx.coroutines.launch

/**
 * Bottom sheet listing every review of one place. Others' reviews can be reported; the text
 * [submitReport] returns is shown under the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WishlistPoiReviewsSheet(
    target: WishlistReviewsTarget,
    loadAll: suspend (String) -> Result<List<WishlistPoiReviewDto>>,
    submitReport: suspend (String) -> String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means still loading; an empty list means it loaded and the place has no reviews.
    var reviews by remember(target.poiId) { mutableStateOf<List<WishlistPoiReviewDto>?>(null) }
    var failed by remember(target.poiId) { mutableStateOf(false) }
    var message by remember(target.poiId) { mutableStateOf<String?>(null) }
    // This runs once per poiId. A failure sets only the flag, so reviews stays null, and there is
    // no retry from the sheet.
    LaunchedEffect(target.poiId) {
        loadAll(target.poiId)
            .onSuccess { reviews = it }
            .onFailure { failed = true }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(
                target.placeName,
                color = SysaTraColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            val loaded = reviews
            // The order of these checks matters: failed is tested first, so a failed load never
            // shows the loading text, even though reviews is still null.
            when {
                failed -> Text(stringResource(R.string.wishlist_error_unknown), color = SysaTraColors.error)
                loaded == null -> Text(stringResource(R.string.wishlist_loading), color = SysaTraColors.textTertiary)
                loaded.isEmpty() -> Text(stringResource(R.string.wishlist_poi_reviews_empty), color = SysaTraColors.textTertiary)
                else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    loaded.forEach { review ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${review.authorName} · ${wishlistPoiAverageText(review.rating)}",
                                    modifier = Modifier.weight(1f),
                                    color = SysaTraColors.textPrimary,
                                    fontSize = 14.sp,
                                )
                                // My own reviews get no report button.
                                if (!review.isMine) {
                                    // Each report replaces the previous message with the text the
                                    // new report returns. The coroutine belongs to the sheet's
                                    // scope, so it is cancelled if the sheet leaves composition
                                    // first.
                                    TextButton(onClick = { scope.launch { message = submitReport(review.id) } }) {
                                        Text(stringResource(R.string.wishlist_poi_report))
                                    }
                                }
                            }
                            if (review.comment.isNotBlank()) {
                                Text(review.comment, color = SysaTraColors.textPrimary, fontSize = 14.sp)
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
            // The message stays under the list until another report replaces it or the poiId
            // changes.
            message?.let { Text(it, color = SysaTraColors.textTertiary, modifier = Modifier.padding(vertical = 8.dp)) }
        }
    }
}
