/*
 * Defines three grouping stages, each with a title resource, a hint resource and a Material icon.
 * Their count matches the three breakpoints in LongformGroupingProgressSpec. Resource IDs come
 * from LongformArticleCopy once, when the enum initializes. Declaration order sets ordinals and
 * the values() order, so moving an entry changes which stage precedes which.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/**
 * 长文分组的各阶段，附带标题、提示文案与图标。
 */
internal enum class LongformGroupingStage(
    @StringRes val titleRes: Int,
    @StringRes val hintRes: Int,
    val icon: ImageVector,
) {
    PREPARING(
        LongformArticleCopy.groupingStagePreparingTitleRes(),
        LongformArticleCopy.groupingStagePreparingHintRes(),
        Icons.Filled.PhotoLibrary,
    ),
    ANALYZING(
        LongformArticleCopy.groupingStageAnalyzingTitleRes(),
        LongformArticleCopy.groupingStageAnalyzingHintRes(),
        Icons.Filled.AutoAwesome,
    ),
    ORGANIZING(
        LongformArticleCopy.groupingStageOrganizingTitleRes(),
        LongformArticleCopy.groupingStageOrganizingHintRes(),
        Icons.AutoMirrored.Filled.Notes,
    ),
}
