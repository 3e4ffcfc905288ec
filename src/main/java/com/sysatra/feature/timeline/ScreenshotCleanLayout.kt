/*
 * Shared cleanup sizes: items per review batch and grid column count.
 */
package com.sysatra.feature.timeline

object ScreenshotCleanLayout {
    const val BATCH_SIZE = 24

    const val GRID_COLUMNS = 4
}
