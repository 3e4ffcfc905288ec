/*
 * Shows a collapsible list of library organizing results, with a result counted as new when it is
 * ready and has not yet been opened. libraryOrganizingResultReady decides readiness from the
 * capability snapshot and the available set. LibraryOrganizingResults removes results whose names
 * are in a viewed set read from shared preferences, then shows either a summary or the rows drawn
 * by OrganizingResultRow. Opening a result stores its enum name through markViewed, adds it to
 * local state and then calls onOpen. Stored names are enum constant names, so renaming a constant
 * drops its viewed mark.
 */
package com.sysatra.feature.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.LibraryCapabilityPhase
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilityStage
import com.sysatra.feature.common.R

/**
 * Wishlist readiness follows locationReadingComplete alone. People and Search each need a feature
 * row whose stage matches and whose phase is Ready. Memoir and Duplicates are ready only when they
 * are in available, and available defaults to empty, so calls that omit it never report those two
 * as ready.
 */
internal fun libraryOrganizingResultReady(
    result: LibraryOrganizingResult,
    capability: LibraryCapabilityProgressSnapshot,
    available: Set<LibraryOrganizingResult> = emptySet()
): Boolean = when (result) {
    LibraryOrganizingResult.Wishlist -> capability.locationReadingComplete
    // Returns false when featureRows is empty, and also when the People row exists but is in any
    // phase other than Ready.
    LibraryOrganizingResult.People -> capability.featureRows.any {
        it.stage == LibraryCapabilityStage.People && it.phase == LibraryCapabilityPhase.Ready
    }
    LibraryOrganizingResult.Search -> capability.featureRows.any {
        it.stage == LibraryCapabilityStage.Semantic && it.phase == LibraryCapabilityPhase.Ready
    }
    LibraryOrganizingResult.Memoir,
    LibraryOrganizingResult.Duplicates -> result in available
}

@Composable
fun LibraryOrganizingResults(
    capability: LibraryCapabilityProgressSnapshot,
    available: Set<LibraryOrganizingResult>,
    wishlistMatches: Int,
    onOpen: (LibraryOrganizingResult) -> Unit
) {
    val context = LocalContext.current
    // expanded is saved across configuration changes. viewed is reloaded from preferences whenever
    // this composable enters composition anew, so marks survive through storage rather than saved
    // state.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var viewed by remember { mutableStateOf(loadViewed(context)) }
    // Holds results that are ready and not yet viewed. For example, if People and Search are ready
    // and People was opened before, ready is [Search] and its size is 1.
    val ready = LibraryOrganizingResult.entries.filter {
        libraryOrganizingResultReady(it, capability, available) && it.name !in viewed
    }
    // With no unviewed ready results the generic body text shows; otherwise the count of ready
    // results is formatted into the string.
    val summary = if (ready.isEmpty()) {
        stringResource(R.string.library_organizing_results_body)
    } else {
        stringResource(R.string.library_organizing_results_ready_count, ready.size)
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.library_organizing_results_title),
                    style = MaterialTheme.typography.bodyLarge,
                    color = SysaTraColors.textPrimary
                )
                // The summary line appears only while collapsed, because the expanded list already
                // shows each status.
                if (!expanded) {
                    Text(
                        summary,
                        Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.textSecondary
                    )
                }
            }
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                null,
                tint = SysaTraColors.textTertiary
            )
        }
        if (expanded) {
            // Every result is listed in enum declaration order. isReady uses the filtered list, so
            // a ready result that was already opened shows its viewed label and has no open
            // action.
            LibraryOrganizingResult.entries.forEach { result ->
                val isReady = result in ready
                val opened = result.name in viewed
                OrganizingResultRow(
                    result,
                    isReady,
                    opened,
                    wishlistMatches
                ) {
                    // The name is persisted first, then added to state so this recomposition drops
                    // the result from ready and the count, and only then is the caller told.
                    markViewed(context, result)
                    viewed = viewed + result.name
                    onOpen(result)
                }
            }
        } else if (ready.size == 1) {
            // While collapsed, a single unviewed ready result is shown directly.
            OrganizingResultRow(ready.first(), true, false, wishlistMatches) {
                // Uses the same persist, update and notify order as the expanded rows, so once
                // opened the single row disappears from the collapsed view.
                markViewed(context, ready.first())
                viewed = viewed + ready.first().name
                onOpen(ready.first())
            }
        }
    }
}

@Composable
private fun OrganizingResultRow(
    result: LibraryOrganizingResult,
    ready: Boolean,
    viewed: Boolean,
    wishlistMatches: Int,
    onOpen: () -> Unit
) {
    // The matched-count title is used only for a ready Wishlist with at least one match. Zero
    // matches, or a Wishlist that is not ready, falls back to the plain title.
    val title = if (result == LibraryOrganizingResult.Wishlist && ready && wishlistMatches > 0) {
        stringResource(R.string.library_organizing_result_wishlist_matched, wishlistMatches)
    } else {
        stringResource(result.titleRes())
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A 14 by 4 dp bar works as the status marker, coloured primary when ready and border
        // colour otherwise.
        Box(
            Modifier
                .width(14.dp)
                .height(4.dp)
                .background(
                    if (ready) SysaTraColors.primary else SysaTraColors.border,
                    RoundedCornerShape(2.dp)
                )
        )
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = if (ready) SysaTraColors.textPrimary else SysaTraColors.textSecondary
        )
        // Only ready rows get the clickable open text. Other rows show a label, viewed or waiting,
        // chosen by the viewed flag.
        if (ready) {
            Text(
                stringResource(R.string.library_organizing_results_open),
                Modifier.clickable(onClick = onOpen),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                color = SysaTraColors.primary
            )
        } else {
            Text(
                stringResource(
                    if (viewed) R.string.library_organizing_results_viewed
                    else R.string.library_organizing_results_waiting
                ),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary
            )
        }
    }
}

/**
 * The when is exhaustive over the enum, so adding a result constant fails compilation here until a
 * title is given.
 */
private fun LibraryOrganizingResult.titleRes(): Int = when (this) {
    LibraryOrganizingResult.Wishlist -> R.string.library_organizing_result_wishlist
    LibraryOrganizingResult.People -> R.string.library_organizing_result_people
    LibraryOrganizingResult.Search -> R.string.library_organizing_result_search
    LibraryOrganizingResult.Memoir -> R.string.library_organizing_result_memoir
    LibraryOrganizingResult.Duplicates -> R.string.library_organizing_result_duplicates
}

/**
 * Name of the preferences file; the viewed names sit under the single key "viewed" in it.
 */
private const val VIEWED_PREFS = "library_organizing_results"

/**
 * The null check covers getStringSet returning null, which gives an empty set.
 */
private fun loadViewed(context: android.content.Context): Set<String> =
    context.getSharedPreferences(VIEWED_PREFS, android.content.Context.MODE_PRIVATE)
        .getStringSet("viewed", emptySet()) ?: emptySet()

private fun markViewed(context: android.content.Context, result: LibraryOrganizingResult) {
    val preferences = context.getSharedPreferences(VIEWED_PREFS, android.content.Context.MODE_PRIVATE)
    // Builds a new set rather than changing the one returned by preferences, and adding a name
    // that is already present leaves it unchanged.
    val next = (preferences.getStringSet("viewed", emptySet()) ?: emptySet()) + result.name
    // apply writes asynchronously, so the in-memory state update in the caller is what the UI
    // shows right away.
    preferences.edit().putStringSet("viewed", next).apply()
}
