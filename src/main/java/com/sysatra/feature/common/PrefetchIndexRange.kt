/*
 * Holds a start index and an inclusive end index for prefetching.
 */
package com.sysatra.feature.common

data class PrefetchIndexRange(
    val start: Int,
    val endInclusive: Int
)
