/*
 * Returns photos and names unchanged as a Pair, the shape that PoiOverviewRefreshCollector
 * consumes.
 */
package com.sysatra.feature.timeline

/** 将照片与 names 配对。 */
class PhotosAndNamesPairer {
    suspend operator fun invoke(
        photos: List<TimelinePhoto>,
        names: Map<Long, String>,
    ): Pair<List<TimelinePhoto>, Map<Long, String>> = photos to names
}
