package com.sysatra.app.indexing

/**
 * Decides which OCR mode the scan pipeline should use.
 *
 * Chinese OCR runs only while the app is in the foreground, the timeline is not
 * being watched and the device is not under severe thermal load; otherwise
 * [LibraryOcrMode.Fast] is used.
 */
object ChineseOcrScheduling {
    /**
     * Any one of severe thermal load, background, or timeline watching forces Fast; Chinese needs
     * all three clear.
     */
    fun mode(
        watchingTimeline: Boolean,
        appInForeground: Boolean,
        thermalSevere: Boolean,
    ): LibraryOcrMode =
        if (thermalSevere || !appInForeground || watchingTimeline) {
            LibraryOcrMode.Fast
        } else {
            LibraryOcrMode.Chinese
        }
}
