/*
 * Renders a compact scan-status button. scanStatusMode reduces a LibraryScanProgress to one
 * display mode, and the composable draws nothing for Hidden; otherwise it draws a 32dp tinted
 * circle holding a spinner, a pause icon or a grouping icon, and passes clicks to the caller.
 */
package com.sysatra.feature.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors

/**
 * 全局扫描入口：无文件数或非扫描相关状态时完全不占位。
 */
@Composable
fun LibraryScanStatusIcon(
    progress: LibraryScanProgress,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val mode = scanStatusMode(progress)
    // Returning before IconButton means a hidden status leaves no touch target and takes no layout
    // space.
    if (mode == ScanStatusMode.Hidden) return

    IconButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(SysaTraColors.secondarySubtle),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner is indeterminate, so processed and total counts only decide whether it
            // shows, not how much progress it draws.
            when (mode) {
                ScanStatusMode.Running ->
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = SysaTraColors.secondary,
                        strokeWidth = 2.dp,
                        trackColor = SysaTraColors.border,
                    )
                ScanStatusMode.Paused ->
                    Icon(
                        imageVector = Icons.Filled.Pause,
                        contentDescription = "扫描已暂停",
                        modifier = Modifier.size(16.dp),
                        tint = SysaTraColors.secondary,
                    )
                ScanStatusMode.Finalizing ->
                    Icon(
                        imageVector = Icons.Outlined.AutoAwesome,
                        contentDescription = "正在整理分组",
                        modifier = Modifier.size(16.dp),
                        tint = SysaTraColors.secondary,
                    )
                // This branch cannot run after the early return, but it keeps the when exhaustive
                // over ScanStatusMode.
                ScanStatusMode.Hidden -> Unit
            }
        }
    }
}

/**
 * Checks run in order, so finalizing wins over paused and running. For example, isPaused with
 * totalCount 0 gives Hidden, and isRunning with 10 of 10 processed also gives Hidden.
 */
internal fun scanStatusMode(progress: LibraryScanProgress): ScanStatusMode = when {
    progress.isFinalizing -> ScanStatusMode.Finalizing
    progress.isPaused && progress.totalCount > 0 -> ScanStatusMode.Paused
    progress.isRunning && progress.totalCount > 0 && progress.processedCount < progress.totalCount ->
        ScanStatusMode.Running
    else -> ScanStatusMode.Hidden
}
