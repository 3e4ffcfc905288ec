package com.sysatra.feature.socialpublish.memoir.domain

// Prepared row model for poster rendering.
data class TimelinePosterRowModel(
    val title: String,
    val subtitle: String?,
    val dateText: String,
    val photoCount: Int,
    val videoCount: Int,
    val photoPlan: TimelinePosterRowPhotoPlan,
    val mediaByRef: Map<String, TimelineRefMedia>
) {
    companion object {
        // Trip rows join their city names into the subtitle; an empty display title
        // falls back to the city name, then to [unplacedLabel].
        fun make(from: MemoryTimelineAxisRow, unplacedLabel: String): TimelinePosterRowModel {
            // A trip with no city names gets a null subtitle, and its row loses the subtitle
            // line's height.
            val isTrip = from.trip != null
            val subtitle = if (isTrip && from.tripCityDisplayNames.isNotEmpty()) {
                from.tripCityDisplayNames.joinToString(TimelinePosterLayout.citySeparator)
            } else {
                null
            }
            // Only an empty title falls back; a title of spaces is kept as is. A null cityName
            // falls back to unplacedLabel.
            val title = from.displayTitle.ifEmpty { from.cityName ?: unplacedLabel }
            return TimelinePosterRowModel(
                title = title,
                subtitle = subtitle,
                dateText = from.dateText,
                photoCount = from.photoCount,
                videoCount = from.videoCount,
                photoPlan = TimelinePosterPhotoPlanner.plan(from.displayPhotoRefs),
                mediaByRef = from.mediaByRef
            )
        }
    }
}
