/*
 * Renders one nearby POI candidate row inside a lazy list, followed by an indented, translucent
 * divider. Tapping the row runs a SelectCandidateAction, which calls onSelect with the candidate
 * and then onDismiss.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

@Composable
internal fun LazyItemScope.DraftPOICandidateItem(
    items: List<NearbyPOICandidate>,
    index: Int,
    affectedPhotoCount: Int,
    onSelect: (NearbyPOICandidate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The caller must pass an index inside items, since an out-of-range index throws here.
    val candidate = items[index]
    val onSelectProvider =
        remember(onSelect, candidate, onDismiss) {
            SelectCandidateAction(
                onSelect = onSelect,
                candidate = candidate,
                onDismiss = onDismiss,
            )
        }
    POICandidateRow(
        candidate,
        affectedPhotoCount,
        onSelectProvider,
    )
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = SysaTraColors.border.copy(alpha = 0.45f),
    )
}
