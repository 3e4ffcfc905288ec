/*
 * Treats a photo as a screenshot when FoldedPhotoHeuristic says it should fold or its relative
 * path contains a screenshot marker. That result is then mapped to a 1 or 0 subtype value.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.timeline.FoldedPhotoHeuristic
import java.util.Locale

object ScreenshotDetector {
    /**
     * The path check is case-insensitive, and a null path counts as no match.
     */
    fun isScreenshot(item: MediaPhotoItem, relativePath: String? = null): Boolean {
        return FoldedPhotoHeuristic.inferShouldFold(item) ||
            relativePath
                ?.lowercase(Locale.ROOT)
                ?.let { path ->
                    path.contains("screenshot") ||
                        path.contains("screen_shot") ||
                        path.contains("截屏")
                } == true
    }

    fun mediaSubtypesRaw(item: MediaPhotoItem, relativePath: String? = null): Int {
        return if (isScreenshot(item, relativePath)) 1 else 0
    }
}
