package com.sysatra.feature.socialpublish.domain

/**
 * Rule-based detection of screenshot-style imports from the display name,
 * relative path and URI.
 */
object ScreenshotPathHeuristic {

    fun isScreenshot(displayName: String?, relativePath: String?, uri: String): Boolean {
        // Null name or path is dropped, and lowercasing the joined text makes every match
        // case-insensitive, e.g. "Screenshot_01.png".
        val combined = listOfNotNull(displayName, relativePath, uri)
            .joinToString(separator = " ")
            .lowercase()
        return combined.contains("screenshot") ||
            combined.contains("screen_shot") ||
            combined.contains("\u622a\u5c4f") ||
            combined.contains("\u622a\u56fe") ||
            combined.contains("/screenshots/")
    }
}
