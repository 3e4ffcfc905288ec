/*
 * Holds fixed dp sizes and background alpha values for the sync badge, with a lower alpha while
 * uploading.
 */
package com.sysatra.feature.common

internal object CloudSyncBadgeLayout {
    const val sizeDp = 18
    const val iconSizeDp = 11
    const val backgroundAlpha = 0.92f
    const val uploadingBackgroundAlpha = 0.55f
}
