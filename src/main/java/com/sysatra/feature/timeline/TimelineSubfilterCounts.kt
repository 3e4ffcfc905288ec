/*
 * Holds one photo count for each timeline subfilter, each defaulting to zero, and looks up the
 * count for a given subfilter.
 */
package com.sysatra.feature.timeline

/** 各子筛选项的计数。 */
data class TimelineSubfilterCounts(
    val all: Int = 0,
    val readyToPublish: Int = 0,
    val published: Int = 0,
    val readyToPrint: Int = 0,
    val printed: Int = 0,
    val qualityLimited: Int = 0,
    val duplicates: Int = 0,
) {
    /**
     * The when has no else branch, so adding a new TimelinePhotoSubfilter value breaks compilation
     * until a field and a branch are added here.
     */
    fun countFor(subfilter: TimelinePhotoSubfilter): Int =
        when (subfilter) {
            TimelinePhotoSubfilter.All -> all
            TimelinePhotoSubfilter.ReadyToPublish -> readyToPublish
            TimelinePhotoSubfilter.Published -> published
            TimelinePhotoSubfilter.ReadyToPrint -> readyToPrint
            TimelinePhotoSubfilter.Printed -> printed
            TimelinePhotoSubfilter.QualityLimited -> qualityLimited
            TimelinePhotoSubfilter.Duplicates -> duplicates
        }
}
