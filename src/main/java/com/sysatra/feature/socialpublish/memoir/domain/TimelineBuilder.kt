/*
 * Turns photo and video snapshots into a memory timeline. Unlocated videos first take the city of
 * the nearest-in-time located item. Everything is then sorted by capture time, grouped by city
 * key, and cut into events wherever consecutive items are more than two days apart or fall in
 * different calendar years. Items with no city key yield events only, while each keyed city also
 * becomes a cluster with representatives and a center coordinate. The calendar argument is only
 * cloned and sets the time zone for year boundaries.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import java.util.Calendar
import kotlin.math.abs

/**
 * 按城市 + 时间切分事件。
 * 规则：同城按时间升序连续块；块内相邻时间差 > [eventGapMillis] 断开；块不跨年。
 * 无城市键的照片：事件汇入地点时间轴，不生成城市聚类。
 */
object TimelineBuilder {

    /**
     * 172,800,000 ms, i.e. two days; a gap of exactly this length keeps items in one event, one
     * millisecond more splits it.
     */
    const val eventGapMillis = 2L * 24L * 60L * 60L * 1000L

    fun build(
        snapshots: List<TimelinePhotoSnapshot>,
        calendar: Calendar = Calendar.getInstance(),
    ): MemoryTimeline {
        // Must run before sorting and grouping so that reassigned videos land in their new city's
        // group.
        val withAttachedVideos = attachUnplacedVideosToNearbyCities(snapshots)
        val sortedSnapshots = withAttachedVideos.sortedBy { it.takenAtMillis }
        // Keys include null for unplaced items; since the input is already sorted, insertion order
        // follows each city's earliest item and every list stays in ascending time.
        val groupedByCity = LinkedHashMap<String?, MutableList<TimelinePhotoSnapshot>>()
        sortedSnapshots.forEach { snapshot ->
            groupedByCity.getOrPut(snapshot.cityKey) { mutableListOf() }.add(snapshot)
        }

        val cityEvents = mutableListOf<MemoryEvent>()
        val clusters = mutableListOf<MemoryCityCluster>()
        val placeTimeline = mutableListOf<MemoryEvent>()

        groupedByCity.forEach { (cityKey, cityPhotos) ->
            val segments = splitSegments(cityPhotos, calendar)
            val events = segments.map { segment -> makeEvent(segment) }
            cityEvents.addAll(events)

            if (cityKey == null) {
                placeTimeline.addAll(events)
                return@forEach
            }

            val representative = selectRepresentatives(segments)
            // Only items with both latitude and longitude count, and videos may carry coordinates
            // copied from their anchor.
            val coordinates = cityPhotos.mapNotNull { photo -> coord(photo) }
            val heroCoordinate = CityCoordinateAggregator.centerPoint(coordinates)
            clusters.add(
                makeCluster(
                    cityKey = cityKey,
                    cityDisplayName = cityPhotos.firstOrNull()?.cityName,
                    timeline = events,
                    representativePhotoRefs = representative,
                    centerCoordinate = heroCoordinate,
                ),
            )
        }

        cityEvents.sortBy { it.startDateMillis }
        placeTimeline.sortBy { it.startDateMillis }
        clusters.sortByDescending { it.lastVisitMillis }

        return MemoryTimeline(
            cityEvents,
            clusters,
            placeTimeline,
            TimelineSource.PhotosOnly,
        )
    }

    /**
     * 旅游短视频常无经纬度与城市；按拍摄时间归入时间轴最近的已定位照片所在城市。
     */
    internal fun attachUnplacedVideosToNearbyCities(
        snapshots: List<TimelinePhotoSnapshot>,
        maxGapMillis: Long = 7L * 24L * 60L * 60L * 1000L,
    ): List<TimelinePhotoSnapshot> {
        // Anchors come from the original list, so a video that gets a city here never serves as an
        // anchor for another video.
        val anchors = snapshots.filter { it.cityKey != null }
        if (anchors.isEmpty()) return snapshots
        return snapshots.map { photo ->
            if (!photo.isVideo || photo.cityKey != null) return@map photo
            // Ties go to the first anchor in list order.
            val nearest = anchors.minByOrNull { anchor ->
                abs(anchor.takenAtMillis - photo.takenAtMillis)
            } ?: return@map photo
            // Only a gap strictly greater than the limit (default 604,800,000 ms, seven days)
            // leaves the video unplaced.
            if (abs(nearest.takenAtMillis - photo.takenAtMillis) > maxGapMillis) {
                return@map photo
            }
            // City comes from the anchor, country falls back to the video's own value only when
            // the anchor's is null, and the video's own coordinates win over the anchor's.
            photo.copy(
                cityKey = nearest.cityKey,
                cityName = nearest.cityName,
                countryKey = nearest.countryKey ?: photo.countryKey,
                countryName = nearest.countryName ?: photo.countryName,
                latitude = photo.latitude ?: nearest.latitude,
                longitude = photo.longitude ?: nearest.longitude,
            )
        }
    }

    private fun splitSegments(
        photos: List<TimelinePhotoSnapshot>,
        calendar: Calendar,
    ): List<List<TimelinePhotoSnapshot>> {
        val segments = mutableListOf<List<TimelinePhotoSnapshot>>()
        var current = mutableListOf<TimelinePhotoSnapshot>()

        // Only the immediately preceding item is compared, so a chain of short gaps can make one
        // event span far more than two days; empty input yields no segments and no segment is ever
        // empty.
        photos.forEach { photo ->
            val previous = current.lastOrNull()
            if (previous != null && shouldStartNewEvent(previous, photo, calendar)) {
                segments.add(current)
                current = mutableListOf(photo)
            } else {
                current.add(photo)
            }
        }
        if (current.isNotEmpty()) {
            segments.add(current)
        }
        return segments
    }

    private fun shouldStartNewEvent(
        last: TimelinePhotoSnapshot,
        photo: TimelinePhotoSnapshot,
        calendar: Calendar,
    ): Boolean {
        if (photo.takenAtMillis - last.takenAtMillis > eventGapMillis) return true
        // Year is read in the calendar's time zone, so 23:00 on 31 December and 01:00 the next day
        // split although only two hours apart.
        return yearOf(photo.takenAtMillis, calendar) != yearOf(last.takenAtMillis, calendar)
    }

    /**
     * A null city key is written as a dash, e.g. evt|-|0 for a start of 0.
     */
    fun makeEventID(cityKey: String?, startDateMillis: Long): String =
        "evt|${cityKey ?: "-"}|$startDateMillis"

    /**
     * Expects a non-empty segment in ascending time: start and end come from its first and last
     * items, city and country fields from the first. A repeated localIdentifier keeps only its
     * last media entry, and the meal list is null rather than empty when no item is a meal.
     */
    private fun makeEvent(photos: List<TimelinePhotoSnapshot>): MemoryEvent {
        val startDate = photos.first().takenAtMillis
        val localIdentifiers = photos.map { it.localIdentifier }
        val mealIds = photos.filter { it.isMeal }.map { it.localIdentifier }
        val mealIdSet = mealIds.toSet()
        val mediaMap = photos.associate {
            it.localIdentifier to TimelineRefMedia(it.isVideo, it.durationSeconds, it.isLivePhoto)
        }
        return MemoryEvent(
            makeEventID(photos.first().cityKey, startDate),
            startDate,
            photos.last().takenAtMillis,
            localIdentifiers,
            MemoryEvent.representativePhotoRef(
                localIdentifiers,
                mediaMap,
                mealIdSet,
            ),
            photos.first().cityKey,
            photos.first().cityName,
            photos.first().countryKey,
            photos.first().countryName,
            mediaMap,
            mealIds.takeIf { it.isNotEmpty() },
        )
    }

    private fun selectRepresentatives(
        segments: List<List<TimelinePhotoSnapshot>>,
    ): List<String> {
        // One group per event segment, in segment order.
        val groups = segments.map { segment ->
            segment.map { photo ->
                CityRepresentativePhotoSelector.Photo(
                    photo.localIdentifier,
                    photo.takenAtMillis,
                    photo.aestheticScore,
                    photo.phashHex,
                    photo.burstGroupId,
                    photo.duplicateGroupId,
                    photo.isMeal,
                )
            }
        }
        return CityRepresentativePhotoSelector.select(groups)
    }

    /** 经纬度均存在时返回坐标，否则为 null。 */
    private fun coord(snapshot: TimelinePhotoSnapshot): CityCoordinate? {
        val latitude = snapshot.latitude ?: return null
        val longitude = snapshot.longitude ?: return null
        return CityCoordinate(latitude, longitude)
    }

    private fun makeCluster(
        cityKey: String,
        cityDisplayName: String?,
        timeline: List<MemoryEvent>,
        representativePhotoRefs: List<String>,
        centerCoordinate: CityCoordinate?,
    ): MemoryCityCluster {
        // The timeline is non-empty because each city group has at least one item; after sorting,
        // the first event gives the start and the last event's end gives the end.
        val sortedTimeline = timeline.sortedBy { it.startDateMillis }
        return MemoryCityCluster(
            cityKey,
            cityDisplayName ?: cityKey,
            sortedTimeline.first().startDateMillis,
            sortedTimeline.last().endDateMillis,
            sortedTimeline,
            centerCoordinate,
            representativePhotoRefs,
            false,
        )
    }

    private fun yearOf(millis: Long, calendar: Calendar): Int {
        // Cloning keeps the caller's calendar unchanged across repeated calls.
        val cal = calendar.clone() as Calendar
        cal.timeInMillis = millis
        return cal.get(Calendar.YEAR)
    }
}
