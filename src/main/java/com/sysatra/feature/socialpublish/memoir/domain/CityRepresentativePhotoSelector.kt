/*
 * Chooses cover photo refs for a city from its photo segments. select first reduces each segment's
 * burst and duplicate groups to their best photo. It then takes the most preferred photo of each
 * segment, sampling six segments evenly when more than six hold photos. If that gives fewer than
 * the target, the remaining photos are added in preference order, skipping any whose perceptual
 * hash is near one already chosen. The result is ordered by capture time.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Picks representative cover photos for a city from its photo segments.
 */
object CityRepresentativePhotoSelector {
    const val minPerCity = 3
    const val maxPerCity = 6
    const val nearDuplicateHammingMax = 6

    data class Photo(
        val ref: String,
        val takenAtMillis: Long,
        val aestheticScore: Double?,
        val phashHex: String?,
        val burstGroupId: String?,
        val duplicateGroupId: String?,
        val isMeal: Boolean = false,
    ) {
        /**
         * A burst id wins over a duplicate id, and the prefixes keep a burst and a duplicate group
         * that share one id apart. Null means the photo is never folded.
         */
        val identityGroup: String?
            get() = when {
                !burstGroupId.isNullOrEmpty() -> "burst:$burstGroupId"
                !duplicateGroupId.isNullOrEmpty() -> "dup:$duplicateGroupId"
                else -> null
            }
    }

    fun select(segments: List<List<Photo>>): List<String> {
        val folded = segments.map(::foldSegmentDuplicates)
        val allPhotos = folded.asSequence().flatten().toList()
        if (allPhotos.isEmpty()) return emptyList()

        val eligibleSegmentCount = folded.count { it.isNotEmpty() }
        val target: Int
        val sampledSegments: List<List<Photo>>
        if (eligibleSegmentCount > maxPerCity) {
            target = maxPerCity
            sampledSegments = evenlySampled(folded, maxPerCity)
        } else {
            // The segment count is raised to at least three but capped at the photo total. For
            // example, two segments holding ten photos give 3, and two photos in all give 2.
            target = minOf(maxOf(eligibleSegmentCount, minPerCity), allPhotos.size)
            sampledSegments = folded
        }

        val representatives = sampledSegments.mapNotNull(::bestPhoto).toMutableList()

        if (representatives.size < target) {
            val usedRefs = representatives.map { it.ref }.toSet()
            // Backups are sorted most preferred first, so the fill loop takes non-meal,
            // higher-scored photos before the rest.
            val backups = allPhotos
                .filterNot { usedRefs.contains(it.ref) }
                .sortedWith { left, right ->
                    when {
                        isPreferredPhoto(left, right) -> -1
                        isPreferredPhoto(right, left) -> 1
                        else -> 0
                    }
                }
            for (candidate in backups) {
                if (representatives.size >= target) break
                if (!isNearDuplicate(candidate, representatives)) {
                    representatives.add(candidate)
                }
            }
        }

        return representatives
            .sortedWith(::sortPhotos)
            .map { it.ref }
    }

    private fun foldSegmentDuplicates(photos: List<Photo>): List<Photo> {
        val grouped = linkedMapOf<String, Photo>()
        val ungrouped = mutableListOf<Photo>()
        for (photo in photos) {
            val key = photo.identityGroup
            if (key == null) {
                ungrouped.add(photo)
                continue
            }
            val existing = grouped[key]
            // The stored photo is replaced unless it beats the new one, so each group ends with
            // its best photo. Ungrouped photos come first, then one photo per group in first-seen
            // order.
            if (existing == null || !isBetterPhoto(existing, photo)) {
                grouped[key] = photo
            }
        }
        return ungrouped + grouped.values
    }

    private fun isBetterPhoto(a: Photo, b: Photo): Boolean {
        // A missing score counts as -1.0, below any non-negative score. Ties go to the earlier
        // capture, then to the smaller ref.
        val scoreA = a.aestheticScore ?: -1.0
        val scoreB = b.aestheticScore ?: -1.0
        if (scoreA != scoreB) return scoreA > scoreB
        if (a.takenAtMillis != b.takenAtMillis) return a.takenAtMillis < b.takenAtMillis
        return a.ref < b.ref
    }

    /** Prefers non-meal photos, then the better-scored one. */
    private fun isPreferredPhoto(a: Photo, b: Photo): Boolean {
        if (a.isMeal != b.isMeal) return !a.isMeal
        return isBetterPhoto(a, b)
    }

    private fun bestPhoto(photos: List<Photo>): Photo? =
        photos.minWithOrNull { a, b -> if (isPreferredPhoto(a, b)) -1 else 1 }

    private fun sortPhotos(a: Photo, b: Photo): Int {
        if (a.takenAtMillis != b.takenAtMillis) {
            return a.takenAtMillis.compareTo(b.takenAtMillis)
        }
        val scoreA = a.aestheticScore ?: -1.0
        val scoreB = b.aestheticScore ?: -1.0
        if (scoreA != scoreB) return scoreB.compareTo(scoreA)
        return a.ref.compareTo(b.ref)
    }

    private fun isNearDuplicate(candidate: Photo, against: List<Photo>): Boolean {
        // A photo without a hash is never treated as a near-duplicate.
        val candidateHash = candidate.phashHex?.takeIf { it.isNotEmpty() } ?: return false
        for (item in against) {
            val otherHash = item.phashHex?.takeIf { it.isNotEmpty() } ?: continue
            if (hammingDistance(candidateHash, otherHash) <= nearDuplicateHammingMax) {
                return true
            }
        }
        return false
    }

    fun hammingDistance(left: String, right: String): Int {
        // Unequal lengths or a non-hex digit return Int.MAX_VALUE, which never passes the
        // threshold. For example, the digits a and 3 give 1010 xor 0011, a distance of two bits.
        if (left.length != right.length) return Int.MAX_VALUE
        var distance = 0
        for (i in left.indices) {
            val a = left[i].digitToIntOrNull(16) ?: return Int.MAX_VALUE
            val b = right[i].digitToIntOrNull(16) ?: return Int.MAX_VALUE
            distance += Integer.bitCount(a xor b)
        }
        return distance
    }

    private fun <T> evenlySampled(items: List<T>, count: Int): List<T> {
        if (items.size <= count) return items
        if (count <= 1) return listOf(items.first())
        // Picks run from the first item to the last. Sampling 6 of 10 items gives a step of 1.8
        // and indices 0, 2, 4, 5, 7, 9, and the set drops any repeated index.
        val step = (items.size - 1).toDouble() / (count - 1).toDouble()
        val indices = linkedSetOf<Int>()
        for (i in 0 until count) {
            indices.add(kotlin.math.round(i * step).toInt())
        }
        return indices.sorted().map { items[it] }
    }
}
