package com.sysatra.core.design.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MotionPhotosOn
import androidx.compose.material.icons.filled.Print
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's own names for the Material icons it draws in more than one place.
 */
object SysaTraIcons {
    val Print: ImageVector get() = Icons.Filled.Print
    val Favorite: ImageVector get() = Icons.Filled.Favorite
    val LivePhoto: ImageVector get() = Icons.Filled.MotionPhotosOn

    /** Back arrow; mirrored in right-to-left layouts. */
    val back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
}
