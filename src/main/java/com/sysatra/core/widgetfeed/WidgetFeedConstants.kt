/*
 * Holds compile-time constants for the widget feed: album ids and display names, file and
 * directory names for stored state, count and size limits, refresh timings and thumbnail settings.
 * Because each is a const val in an object, its value is inlined wherever it is used.
 */
package com.sysatra.core.widgetfeed

object WidgetFeedConstants {
    const val defaultFeedAlbumId = "sysatra-rolling-album"
    const val widgetKind = "SysaTraFeedWidget"
    const val defaultFeedDisplayName = "滚动相册"
    const val untitledAlbumDisplayName = "未命名相册"
    const val containerDirectoryName = "widget"
    const val thumbnailDirectoryName = "widget_thumbs"
    const val avatarDirectoryName = "widget_avatars"
    const val rollingAlbumIdFileName = "widget_rolling_album_id.json"
    const val suspenseSettingsFileName = "widget_suspense.json"
    const val pagerStateFileName = "widget_pager.json"
    const val revealedSetFileName = "widget_revealed.json"
    const val placedConfigFileName = "widget_placed.json"
    const val reactionOutboxDirectoryName = "widget_reactions"
    const val reactionLogFileName = "widget_reaction_log.json"
    const val apiSessionFileName = "widget_api_session.json"
    /**
     * This is a prefix only; manifestFileExtension holds the extension without a leading dot.
     */
    const val manifestFilePrefix = "widget_manifest_"
    const val albumIndexFileName = "widget_album_index.json"
    const val manifestFileExtension = "json"
    const val maxPublishedAlbums = 8
    const val carouselWindowMax = 30
    const val interactiveMinSdk = 31
    const val maxReactionsPerPhoto = 5
    const val manifestSchemaVersion = 1

    /**
     * Contains a space on each side of the middle dot.
     */
    const val sharedAlbumOwnerSeparator = " · "

    const val deepLinkScheme = "sysatra"
    /**
     * A fully qualified class name kept as a string, so this object needs no import of that class.
     */
    const val widgetProviderClassName = "com.sysatra.feature.widget.SysaTraFeedWidgetReceiver"

    const val defaultFeedFifoCapacity = 15
    const val defaultFeedCandidateFetchLimit = 60
    const val contentRefreshFallbackHours = 1L
    const val localChangeDebounceMs = 800L

    const val thumbTargetPxUnified = 1146
    /**
     * Holds the same value as thumbTargetPxUnified.
     */
    const val widgetProcessThumbMaxPx = 1146

    const val jpegQuality = 85
}
