package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Resolves effective city-cluster cover refs and applies swaps to them.
 */
object CityRepresentativeResolver {

    /**
     * An override list replaces the computed refs whole, even when it is empty.
     */
    fun resolvedRefs(cluster: MemoryCityCluster, overridingByCity: Map<String, List<String>>): List<String> =
        overridingByCity[cluster.cityKey] ?: cluster.representativePhotoRefs

    /**
     * Pure-data swap: moving [with] to position [at] swaps out whatever was there.
     * No-op when [at] is out-of-range or when [with] is already at [at].
     */
    fun replacing(refs: List<String>, at: Int, with: String): List<String> {
        if (at !in refs.indices || refs[at] == with) return refs
        val existingIndex = refs.indexOf(with)
        // When the ref is already present, swapping positions keeps refs free of duplicates.
        return if (existingIndex >= 0) {
            refs.toMutableList().also { list ->
                list[at] = refs[existingIndex]
                list[existingIndex] = refs[at]
            }
        } else {
            refs.toMutableList().also { list ->
                list[at] = with
            }
        }
    }

    fun overrideDict(records: Map<String, List<String>>): Map<String, List<String>> = records
}
