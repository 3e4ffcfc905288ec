/*
 * These composables turn People data into display text: they pick a string resource through
 * PeopleCopy and supply format arguments where the string needs them.
 */
package com.sysatra.feature.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.shared.FamilySharedPersonEntry

@Composable
fun familySharedSubtitleText(entry: FamilySharedPersonEntry): String {
    // isBlank treats a whitespace-only owner name as missing.
    val res =
        PeopleCopy.familySharedSubtitleRes(
            stillShared = entry.stillShared,
            ownerBlank = entry.ownerDisplayName.isBlank(),
        )
    // The owner name is passed only for the shared-by string, that is, when still shared with a
    // non-blank owner. The stopped-sharing and unknown-owner strings get no arguments.
    return when {
        entry.stillShared && entry.ownerDisplayName.isNotBlank() ->
            stringResource(res, entry.ownerDisplayName)
        else -> stringResource(res)
    }
}

/**
 * Single shows its place as is. Multiple fills people_location_more with the first place and the
 * count.
 */
@Composable
fun personLocationSummaryText(kind: PersonLocationKind): String =
    when (kind) {
        is PersonLocationKind.Single -> kind.place
        is PersonLocationKind.Multiple ->
            stringResource(R.string.people_location_more, kind.firstPlace, kind.count)
    }
