/*
 * Plain value holding a primary button's label resource, icon and enabled flag.
 */
package com.sysatra.feature.timeline

import androidx.compose.ui.graphics.vector.ImageVector

data class FoldPrimaryButtonState(
    val labelRes: Int,
    val icon: ImageVector,
    val enabled: Boolean,
)
