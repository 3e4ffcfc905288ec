/*
 * Reads the screenshot bit of a raw subtype bitmask, ignoring other bits; raw 3 counts as a
 * screenshot.
 */
package com.sysatra.feature.timeline.classifier

object MediaSubtypeFlags {
    const val PHOTO_SCREENSHOT = 1

    fun isScreenshotSubtype(raw: Int): Boolean {
        return (raw and PHOTO_SCREENSHOT) != 0
    }
}
