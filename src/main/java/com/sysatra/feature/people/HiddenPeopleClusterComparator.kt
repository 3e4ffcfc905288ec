/*
 * Orders person cluster items by photoCount, highest first, by comparing b against a; ties return
 * zero.
 */
package com.sysatra.feature.people

import java.util.Comparator

import kotlin.comparisons.compareValues

class HiddenPeopleClusterComparator : Comparator<PersonClusterItem> {
    override fun compare(a: PersonClusterItem, b: PersonClusterItem): Int =
        compareValues(b.photoCount, a.photoCount)
}
