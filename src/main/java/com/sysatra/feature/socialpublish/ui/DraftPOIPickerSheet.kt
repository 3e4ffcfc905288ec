/*
 * Shows a modal bottom sheet where the user picks a nearby place candidate for a draft, either
 * from a nearby list or from a keyword search. Search text and the coordinates drive one debounced
 * effect, which calls onFetchNearby or onSearch and writes the result into local state. That state
 * feeds a three-way branch: a spinner, an empty message, or a list of POICandidateRow entries.
 * Tapping a row passes the candidate to onSelect and then closes the sheet via onDismiss.
 * formatPoiDistance supplies the distance part of each row's subtitle.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 草稿 POI 选择 sheet（NearbyPOICandidate）。
 */
@Composable
fun DraftPOIPickerSheet(
    latitude: Double?,
    longitude: Double?,
    affectedCount: Int = 0,
    title: String? = null,
    searchPlaceholder: String? = null,
    emptyTitle: String? = null,
    onSearch: suspend (String) -> List<NearbyPOICandidate>,
    onFetchNearby: suspend () -> List<NearbyPOICandidate>,
    onSelect: (NearbyPOICandidate) -> Unit,
    onDismiss: () -> Unit,
) {
    // A caller-supplied title wins, and the string resource is read only when the argument is
    // null. The same rule applies to the placeholder and empty-title texts below.
    val titleText = title ?: androidx.compose.ui.res.stringResource(DraftPOIPickerCopy.titleRes())
    val searchPlaceholderText = searchPlaceholder?: androidx.compose.ui.res.stringResource(DraftPOIPickerCopy.searchPlaceholderRes())
    val emptyTitleText = emptyTitle?: androidx.compose.ui.res.stringResource(DraftPOIPickerCopy.emptyTitleRes())

    // With skipPartiallyExpanded set to false, the sheet can rest half-expanded before the user
    // drags it fully open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    var searchText by remember { mutableStateOf("") }
    // These results survive across searches. A new query keeps the old list on screen until its
    // own result replaces it.
    var candidates by remember { mutableStateOf<List<NearbyPOICandidate>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // This is read inside the effect below. Since that effect is keyed on latitude and longitude,
    // any change to the coordinates restarts it with a fresh value.
    val hasAnchor = latitude != null && longitude != null

    // The key is a remembered, stable object, so focus is requested once when the sheet enters
    // composition. The short delay gives the text field time to attach its focus requester.
    // runCatching swallows any exception from requestFocus, so the sheet still opens without
    // focus.
    LaunchedEffect(focusRequester) {
        delay(120)
        runCatching { focusRequester.requestFocus() }
    }

    // Each keystroke or coordinate change cancels the running block and starts a new one. A query
    // only runs once typing has paused for the 250 ms delay. Example: typing "caf" quickly results
    // in a single onSearch("caf").
    LaunchedEffect(searchText, latitude, longitude) {
        val keyword = searchText.trim()
        // 输入防抖
        delay(250L)
        // The spinner is raised only when nothing is listed yet. During a refresh, the previous
        // results stay visible instead of flashing to a loader.
        if (candidates.isEmpty()) isLoading = true
        loadFailed = false
        runCatching {
            if (keyword.isEmpty()) {
                // A blank or all-space keyword shows nearby places. Without both coordinates, no
                // call is made and the list becomes empty, which leads to the empty-state view.
                if (hasAnchor) onFetchNearby() else emptyList()
            } else {
                onSearch(keyword)
            }
        }.onSuccess {
            candidates = it
        }.onFailure {
            // runCatching also catches coroutine cancellation, so it is rethrown here. Without
            // this, a restart caused by a new keystroke would be treated as a load failure and
            // would wipe the list.
            if (it is CancellationException) throw it
            loadFailed = true
            candidates = emptyList()
        }
        // This line is reached only when the block was not cancelled. A superseded run therefore
        // leaves isLoading as it was, until a later run finishes.
        isLoading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.surface,
        dragHandle = {},
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(bottom = 12.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {}
                Text(
                    text = titleText,
                    color = SysaTraColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SysaTraColors.border.copy(alpha = 0.28f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = SysaTraColors.textSecondary,
                )
                // The field is single-line, and its height is set with heightIn(min = 22.dp)
                // instead of a fixed height. That lets the custom decoration box and text size
                // decide the final height.
                BasicTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .heightIn(min = 22.dp),
                    textStyle = TextStyle(color = SysaTraColors.textPrimary, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    singleLine = true,
                    cursorBrush = SolidColor(SysaTraColors.primary),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder is drawn under the inner text field and shows only
                            // while the raw text is empty. A query made only of spaces hides the
                            // placeholder but still counts as blank for the effect above.
                            if (searchText.isEmpty()) {
                                Text(
                                    text = searchPlaceholderText,
                                    color = SocialPublishFieldStyle.Placeholder,
                                    fontSize = 16.sp,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
                // Clearing sets the text to empty, which restarts the effect. After the debounce
                // delay, this brings back the nearby list.
                if (searchText.isNotEmpty()) {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = androidx.compose.ui.res.stringResource(DraftPOIPickerCopy.searchClearA11yRes()),
                        modifier = Modifier
                            .size(18.dp)
                            .clickable { searchText = "" },
                        tint = SysaTraColors.textTertiary,
                    )
                }
            }

            // The minimum height keeps the sheet from jumping in size as it switches between the
            // spinner, the empty state and a short list.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 280.dp),
            ) {
                // The branches are checked in order. A spinner shows only while loading with
                // nothing listed. Any other empty list, including one after a failed load, shows
                // the empty state. Every non-empty list is shown, even while a refresh is running.
                when {
                    isLoading && candidates.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(280.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = SysaTraColors.primary,
                                strokeWidth = 2.dp,
                            )
                        }
                    }

                    candidates.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(280.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.LocationOff,
                                contentDescription = null,
                                modifier = Modifier.size(44.dp),
                                tint = SysaTraColors.textTertiary,
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = emptyTitleText,
                                color = SysaTraColors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = androidx.compose.ui.res.stringResource(DraftPOIPickerCopy.emptyDescriptionRes()),
                                modifier = Modifier.padding(top = 4.dp),
                                color = SysaTraColors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }

                    else -> {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Rows are keyed by candidate id, so ids must be unique within one
                            // result list. LazyColumn rejects duplicate keys.
                            items(candidates, key = { it.id }) { candidate ->
                                POICandidateRow(
                                    candidate = candidate,
                                    affectedCount = affectedCount,
                                    onClick = {
                                        onSelect(candidate)
                                        onDismiss()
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

/**
 * Renders one candidate as a tappable block: the name, an optional hotel caption with its source
 * label, and a subtitle line. The subtitle joins the affected count, the formatted distance and
 * the candidate's own subtitle.
 */
@Composable
internal fun POICandidateRow(
    candidate: NearbyPOICandidate,
    affectedCount: Int,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = candidate.name,
            color = SysaTraColors.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The caption and source label appear only when the candidate has hotel history. The
        // candidate's current name is passed along so hotelPhotoCaption can use it.
        candidate.hotelHistory?.let { hotel ->
            Text(
                text = hotelPhotoCaption(
                    hotel,
                    cachedCurrentName = candidate.name,
                ),
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.hotel_photo_source),
                color = SysaTraColors.textTertiary,
                fontSize = 11.sp,
            )
        }
        // Parts are added only when present: the count when it is at least 1, the distance when
        // formatPoiDistance returns text, and a non-blank subtitle. Example: a count of 3, a
        // distance of 420.7 and the subtitle "Old Town" give the count text, "420m" and "Old
        // Town", joined with " · ".
        val subtitleParts = buildList {
            if (affectedCount >= 1) {
                add(androidx.compose.ui.res.stringResource(DraftPOIPickerCopy.affectedCountRes(), affectedCount))
            }
            formatPoiDistance(candidate.distanceMeters)?.let { add(it) }
            candidate.subtitle?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        val subtitle = subtitleParts.joinToString(" · ")
        // When all parts are missing, the joined string is empty and the subtitle line is left out
        // entirely.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Turns a distance in meters into short text, or returns null to hide it. A null input returns
 * null, and so does 50 m or less. Examples: 420.7 gives "420m" (truncated, not rounded), 2345
 * gives "2.3km" with one decimal, and 12500 gives "12km" as a whole number.
 */
private fun formatPoiDistance(meters: Double?): String? {
    val m = meters ?: return null
    if (m <= 50) return null
    return when {
        m < 1_000 -> "${m.toInt()}m"
        m < 10_000 -> String.format("%.1fkm", m / 1_000)
        else -> "${(m / 1_000).toInt()}km"
    }
}
