/*
 * Orders local person photo projections by dateTakenMillis, newest first, by comparing b against
 * a; equal dates return zero.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.LocalAssetPersonPhotoProjection

import java.util.Comparator

import kotlin.comparisons.compareValues

class PhotosForClustersDateComparator :
    Comparator<LocalAssetPersonPhotoProjection> {
    override fun compare(
        a: LocalAssetPersonPhotoProjection,
        b: LocalAssetPersonPhotoProjection,
    ): Int = compareValues(b.dateTakenMillis, a.dateTakenMillis)
}
