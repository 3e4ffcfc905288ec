package com.sysatra.feature.shared

/** Returns the distinct, non-blank ids of [localIds] that are not yet in [indexedLocalIds]. */
fun manualEnrollIdsToRemember(
    localIds: Collection<String>,
    indexedLocalIds: Set<String>,
): List<String> = localIds
    .filter { it.isNotBlank() && it !in indexedLocalIds }
    .distinct()
