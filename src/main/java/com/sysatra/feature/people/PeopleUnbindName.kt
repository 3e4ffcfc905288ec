package com.sysatra.feature.people

/**
 * Order follows first occurrences; empty or all-blank input gives an empty list.
 */
object PeopleUnbindName {
    /**
     * Non-blank cluster ids of [group], without duplicates.
     */
    fun clusterIds(group: NamedGroup): List<String> =
        group.clusterIds
            .filter { !it.isBlank() }
            .distinct()
}
