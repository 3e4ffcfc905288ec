/*
 * Builds deep-link strings under the shared scheme for an album or a photo.
 */
package com.sysatra.core.widgetfeed

object WidgetDeepLink {
    fun album(albumId: String): String = "${WidgetFeedConstants.deepLinkScheme}://album/$albumId"

    fun photo(
        albumId: String,
        fingerprintId: String,
    ): String = "${WidgetFeedConstants.deepLinkScheme}://album/$albumId/photo/$fingerprintId"
}
