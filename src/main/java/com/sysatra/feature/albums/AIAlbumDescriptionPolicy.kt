/*
 * Limits album descriptions to 50 characters by keeping only the leading part.
 */
package com.sysatra.feature.albums

internal object AIAlbumDescriptionPolicy {
    const val maxLength: Int = 50

    fun truncate(text: String): String = text.take(maxLength)
}
