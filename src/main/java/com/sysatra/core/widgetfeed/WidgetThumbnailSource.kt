package com.sysatra.core.widgetfeed

/** Where a widget thumbnail comes from. */
sealed class WidgetThumbnailSource {
    /** A local file path. */
    data class FilePath(val path: String) : WidgetThumbnailSource()

    /** Raw image bytes. */
    data class ImageBytes(val bytes: ByteArray) : WidgetThumbnailSource()
}
