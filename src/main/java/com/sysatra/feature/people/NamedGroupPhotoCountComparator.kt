/*
 * Orders named groups by totalPhotoCount, highest first, by comparing b against a; ties return
 * zero.
 */
package com.sysatra.feature.people

import java.util.Comparator

import kotlin.comparisons.compareValues

class NamedGroupPhotoCountComparator : Comparator<NamedGroup> {
    override fun compare(a: NamedGroup, b: NamedGroup): Int = compareValues(b.totalPhotoCount, a.totalPhotoCount)
}
