/*
 * Filters photos against a SearchPredicate, one photo at a time. execute returns the input list
 * unchanged when the predicate is empty. Otherwise it builds the place needles once and runs
 * matches on each photo. matches applies the date, live-photo, person, place, content and
 * face-count checks in turn and rejects the photo at the first check that fails. clipQueryText is
 * not checked here.
 */
package com.sysatra.feature.timeline

/**
 * 对 [SearchPredicate] 做逐条过滤。
 */
object SearchPredicateExecutor {

    /**
     * The lookup maps and the person index default to empty, so a predicate that needs them
     * matches nothing unless the caller supplies them.
     */
    fun execute(
        predicate: SearchPredicate,
        records: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
        personIndex: TimelinePersonSearchIndex = TimelinePersonSearchIndex(),
        placeTextByPhotoId: Map<Long, String> = emptyMap()
    ): List<TimelinePhoto> {
        // Returns the same list instance without filtering it.
        if (predicate.isEmpty) return records
        // The needles are computed once for the whole list instead of once for each photo. A blank
        // or absent placeQuery gives an empty list, which skips the place check.
        val placeNeedles = predicate.placeQuery
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { q -> SearchPlaceQuery.needles(q) }
            ?: emptyList()
        return records.filter { photo ->
            matches(
                photo = photo,
                predicate = predicate,
                localityByPhotoId = localityByPhotoId,
                personIndex = personIndex,
                placeTextByPhotoId = placeTextByPhotoId,
                placeNeedles = placeNeedles
            )
        }
    }

    /**
     * Returns true only if every check set in the predicate passes. A slot that is null or blank
     * adds no condition.
     */
    private fun matches(
        photo: TimelinePhoto,
        predicate: SearchPredicate,
        localityByPhotoId: Map<Long, String>,
        personIndex: TimelinePersonSearchIndex,
        placeTextByPhotoId: Map<Long, String>,
        placeNeedles: List<String>
    ): Boolean {
        predicate.dateRangeMillis?.let { range ->
            if (photo.dateTakenMillis !in range) return false
        }
        // A video is rejected even when it is flagged as live. requiresLivePhoto = false adds no
        // condition.
        if (predicate.requiresLivePhoto == true && (!photo.isLivePhoto || photo.isVideo)) {
            return false
        }
        // The person parser sees only this one photo, so a null or empty result means this photo
        // has no matching person.
        predicate.personQuery?.trim()?.takeIf { it.isNotEmpty() }?.let { q ->
            val onlyPeople =
                TimelineSearchEngine.parsePersonsForPredicate(q, listOf(photo), personIndex)
            if (onlyPeople.isNullOrEmpty()) return false
        }
        if (placeNeedles.isNotEmpty()) {
            // Either lookup may be null. The decision about a missing locality or place text is
            // left to SearchPlaceQuery.matches.
            val loc = localityByPhotoId[photo.id]
            val pt = placeTextByPhotoId[photo.id]
            if (!SearchPlaceQuery.matches(loc, pt, placeNeedles)) return false
        }
        predicate.contentDimensionIds?.takeIf { it.isNotEmpty() }?.let { ids ->
            val labels = VisionTopLabelsDecoder.decodeLabels(photo.visionTopLabelsJSON)
            // A photo with no decoded labels fails any content condition.
            if (labels.isEmpty()) return false
            val dims = ids.mapNotNull { id -> PhotoContentSearchDimensions.all.find { it.id == id } }
            // An unknown dimension id makes every photo fail. It is not skipped.
            if (dims.size != ids.size) return false
            // Every listed dimension must match. The flag chooses between the chip rule and the
            // regular rule.
            val ok = if (predicate.contentMatchForChip) {
                dims.all { PhotoContentSearchDimensions.recordMatchesForChip(it, labels) }
            } else {
                dims.all { PhotoContentSearchDimensions.recordMatches(it, labels) }
            }
            if (!ok) return false
        }
        // A negative faceCount is treated as 0. For example, faceCount -1 with a minimum of 1
        // gives 0 < 1, so the photo is rejected.
        predicate.minimumFaceCount?.let { min ->
            if (photo.faceCount.coerceAtLeast(0) < min) return false
        }
        predicate.maximumFaceCount?.let { max ->
            if (photo.faceCount.coerceAtLeast(0) > max) return false
        }
        return true
    }
}
