/*
 * Wraps a smart-album parse result as either an outcome or an error message.
 */
package com.sysatra.feature.albums

sealed class SmartAlbumParseResult {
    data class Success(val outcome: SmartAlbumParseOutcome) : SmartAlbumParseResult()

    data class Failure(val message: String) : SmartAlbumParseResult()
}
