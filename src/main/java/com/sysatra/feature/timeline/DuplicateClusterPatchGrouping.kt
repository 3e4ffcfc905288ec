/*
 * Groups strings by their own value, so counting per key tallies repeats: eachCount over g1, g1,
 * g2 yields g1 to 2 and g2 to 1.
 */
package com.sysatra.feature.timeline

import kotlin.collections.Grouping

internal class DuplicateClusterPatchGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
