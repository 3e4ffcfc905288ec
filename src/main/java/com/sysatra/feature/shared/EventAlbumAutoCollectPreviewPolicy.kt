/*
 * Decides whether a preview item starts out selected and whether it is shown as a new photo. User
 * choices come before content kind.
 */
package com.sysatra.feature.shared

object EventAlbumAutoCollectPreviewPolicy {
    fun isDefaultSelected(
        contentKindRaw: String?,
        isScreenshot: Boolean
    ): Boolean {
        // Screenshots are never preselected, whatever their kind, while a null or unlisted kind is
        // preselected.
        if (isScreenshot) return false
        return when (contentKindRaw) {
            "paymentCard",
            "forensicRecord",
            "utilityShot",
            "document",
            "receipt",
            "identityDoc",
            "screenCapture" -> false
            else -> true
        }
    }

    fun shouldSurfaceAsNewPhoto(
        contentKindRaw: String?,
        isScreenshot: Boolean,
        userMarkedAsPhoto: Boolean = false,
        userHiddenAtMillis: Long? = null
    ): Boolean {
        // Hiding wins over marking, so an item that is both hidden and marked as a photo returns
        // false.
        if (userHiddenAtMillis != null) return false
        if (userMarkedAsPhoto) return true
        return isDefaultSelected(contentKindRaw, isScreenshot)
    }
}
