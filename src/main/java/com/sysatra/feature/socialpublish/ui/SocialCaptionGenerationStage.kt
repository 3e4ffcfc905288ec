/*
 * Defines the four display stages of caption generation in a fixed order, each pairing a title
 * string resource with an icon for the progress card; the enum holds data and no logic.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

import com.sysatra.feature.socialpublish.R

/**
 * Display stages of caption generation, each with a title and an icon.
 */
internal enum class SocialCaptionGenerationStage(
    @StringRes val titleRes: Int,
    val icon: ImageVector,
) {
    UNDERSTANDING(
        titleRes = R.string.social_caption_progress_understanding,
        icon = Icons.Default.PhotoLibrary,
    ),
    IDEATING(
        titleRes = R.string.social_caption_progress_ideating,
        icon = Icons.Default.Lightbulb,
    ),
    WRITING(
        titleRes = R.string.social_caption_progress_writing,
        icon = Icons.Default.Edit,
    ),
    /**
     * POLISHING is declared last, which matches the progress spec's comments: they make it the
     * final stage with the decaying tail, after the three stages that have fixed durations.
     */
    POLISHING(
        titleRes = R.string.social_caption_progress_polishing,
        icon = Icons.AutoMirrored.Filled.Notes,
    ),
}
