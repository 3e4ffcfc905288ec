/*
 * Holds what the photo viewer's bottom bar shows for one photo: the active cluster, the fold
 * button's label, icon and enabled flag, and album actions.
 */
package com.sysatra.feature.timeline

import androidx.compose.ui.graphics.vector.ImageVector

data class PhotoViewerBottomBarState(
    val photo: TimelinePhoto,
    val activeCluster: PhotoViewerClusterMode.ActiveCluster?,
    val foldButtonLabel: String,
    val foldButtonIcon: ImageVector,
    val foldButtonEnabled: Boolean = true,
    val viewerContext: PhotoViewerContext = PhotoViewerContext.Normal,
    val albumCanRemove: Boolean = false,
    val albumCanSetCover: Boolean = false,
)
