/*
 * Picks out the screenshots eligible for cleanup from timeline photos. It also collects string ids
 * of photos that match a caller-supplied test.
 */
package com.sysatra.feature.timeline

object ScreenshotCleanSource {

    fun items(photos: List<TimelinePhoto>): List<ScreenshotCleanItem> {
        return photos
            .filter {
                // Keeps only screen captures that are not favorites, not hidden by the user and
                // not videos.
                !it.isFavorite &&
                    it.userHiddenAtMillis == null &&
                    !it.isVideo &&
                    it.contentKind == PhotoContentKind.ScreenCapture
            }
            .map { photo ->
                ScreenshotCleanItem(
                    localId = photo.id.toString(),
                    sortDateMillis = photo.dateTakenMillis.takeIf { it > 0L } ?: Long.MIN_VALUE,
                    pixelWidth = photo.width,
                    pixelHeight = photo.height,
                    uri = photo.uri,
                )
            }
    }

    /**
     * The ids use the same toString form as localId, so these sets can be compared with item ids.
     */
    fun publishedLocalIds(
        photos: List<TimelinePhoto>,
        isPublished: (TimelinePhoto) -> Boolean,
    ): Set<String> =
        photos
            .filter(isPublished)
            .map { it.id.toString() }
            .toSet()
}
