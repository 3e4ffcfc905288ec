/*
 * Renders a relationship line spec into display text during composition, choosing one of three
 * formatting paths according to what the spec carries.
 */
@file:JvmName("AlbumDetailRelationshipLineKt")

package com.sysatra.feature.albums

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun albumRelationshipLineText(spec: AlbumRelationshipLineSpec): String {
    if (spec.audienceResIds.isNotEmpty()) {
        // All labels are joined into a single format argument, separated by " / ".
        val audienceText = spec.audienceResIds.map { stringResource(it) }.joinToString(" / ")
        return stringResource(spec.textRes, audienceText)
    }
    if (spec.args.isEmpty()) {
        return stringResource(spec.textRes)
    }
    // Blank string arguments are replaced with the fallback label.
    val formatArgs =
        spec.args.map { arg ->
            if (arg is String && arg.isBlank()) stringResource(AlbumDetailRelationshipLine.ownerFallbackRes()) else arg
        }
    return stringResource(spec.textRes, *formatArgs.toTypedArray())
}
