/*
 * One constant per MosaicComposeEntryKind variant, matching them by name.
 */
package com.sysatra.feature.mosaic.domain

enum class MosaicComposeEntry {
    TIMELINE_SELECTION,
    ALBUM_SELECTION,
    ALBUM_MENU,
}
