/*
 * Defines four generation stages, each pairing a title string resource with a Material icon. Their
 * count matches the four breakpoints in LongformGenerationProgressSpec. Resource IDs are read from
 * LongformArticleCopy once, when the enum class initializes. Declaration order sets each ordinal
 * and the values() order, so reordering entries changes both.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/**
 * 长文生成的各阶段，附带阶段标题与图标。
 */
internal enum class LongformGenerationStage(
    @StringRes val titleRes: Int,
    val icon: ImageVector,
) {
    UPLOADING(LongformArticleCopy.generationStageUploadingRes(), Icons.Default.CloudUpload),
    UNDERSTANDING(LongformArticleCopy.generationStageUnderstandingRes(), Icons.Default.PhotoLibrary),
    WRITING(LongformArticleCopy.generationStageWritingRes(), Icons.Default.Edit),
    POLISHING(LongformArticleCopy.generationStagePolishingRes(), Icons.AutoMirrored.Filled.Notes),
}
