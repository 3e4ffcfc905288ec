package com.sysatra.feature.people

/**
 * What the merge picker merges into the chosen named group: a single cluster or a whole named
 * group.
 */
sealed interface MergePickerSource {
    val representativeClusterId: String
    val displayName: String?

    data class Cluster(val cluster: PersonClusterItem) : MergePickerSource {
        override val representativeClusterId: String get() = cluster.clusterId
        override val displayName: String? get() = cluster.displayName
    }

    data class NamedGroup(val group: com.sysatra.feature.people.NamedGroup) : MergePickerSource {
        override val representativeClusterId: String get() = group.representativeClusterId
        override val displayName: String? get() = group.displayName
    }
}
