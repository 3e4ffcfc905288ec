/*
 * Sorts unnamed people clusters into display buckets. partitionUnnamed skips named items, takes
 * each item's best cover quality over its own and its folded cluster ids, and assigns the first
 * matching bucket: below the quality floor, ready to name, two or more photos, or else single
 * face.
 */
package com.sysatra.feature.people

/** Bucket partition only — does not select covers. */
object PeopleClusterPartition {
    /**
     * The floor is inclusive, so a max quality of exactly 0.12 is eligible.
     */
    private const val NAMING_QUALITY_FLOOR = 0.12f

    /** Max of this cluster's quality and its folded duplicates' qualities; missing entries count as 0. */
    fun maxCoverQuality(item: PersonClusterItem, qualityByClusterId: Map<String, Float>): Float =
        buildList {
            add(item.clusterId)
            addAll(item.foldedClusterIds)
        }.maxOfOrNull { qualityByClusterId[it] ?: 0f } ?: 0f

    fun isNamingEligible(maxQuality: Float): Boolean = maxQuality >= NAMING_QUALITY_FLOOR

    fun partitionUnnamed(
        displayPeople: List<PersonClusterItem>,
        qualityByClusterId: Map<String, Float>,
    ): UnnamedBuckets {
        val pendingNaming = mutableListOf<PersonClusterItem>()
        val reviewGroups = mutableListOf<PersonClusterItem>()
        val singleFaces = mutableListOf<PersonClusterItem>()
        val lowQuality = mutableListOf<PersonClusterItem>()
        for (item in displayPeople) {
            if (item.isNamed) continue
            val maxQuality = maxCoverQuality(item, qualityByClusterId)
            // Branch order matters: quality is checked first, so an item with quality 0.1 and
            // photoCount 5 goes to lowQuality even if it is ready to name.
            when {
                !isNamingEligible(maxQuality) -> lowQuality.add(item)
                item.isReadyToName -> pendingNaming.add(item)
                item.photoCount >= 2 -> reviewGroups.add(item)
                else -> singleFaces.add(item)
            }
        }
        return UnnamedBuckets(
            pendingNaming = pendingNaming,
            reviewGroups = reviewGroups,
            singleFaces = singleFaces,
            lowQuality = lowQuality,
        )
    }

    data class UnnamedBuckets(
        val pendingNaming: List<PersonClusterItem>,
        val reviewGroups: List<PersonClusterItem>,
        val singleFaces: List<PersonClusterItem>,
        val lowQuality: List<PersonClusterItem>,
    ) {
        /**
         * Leaves out lowQuality and keeps bucket order: pending naming, then review groups, then
         * single faces.
         */
        val unnamed: List<PersonClusterItem>
            get() = pendingNaming + reviewGroups + singleFaces
    }
}
