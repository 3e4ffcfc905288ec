/*
 * Maps each subfilter to its chip title string resource. It also supplies the empty-state title
 * and body resources for the two publish subfilters.
 */
package com.sysatra.feature.timeline

object TimelinePhotoSubfilterCopy {
    /**
     * The when has no else, so adding an enum case fails compilation until a title is mapped here.
     */
    fun titleRes(subfilter: TimelinePhotoSubfilter): Int =
        when (subfilter) {
            TimelinePhotoSubfilter.All -> R.string.timeline_subfilter_all
            TimelinePhotoSubfilter.ReadyToPublish -> R.string.timeline_subfilter_ready_to_publish
            TimelinePhotoSubfilter.Published -> R.string.timeline_subfilter_published
            TimelinePhotoSubfilter.ReadyToPrint -> R.string.timeline_subfilter_ready_to_print
            TimelinePhotoSubfilter.Printed -> R.string.timeline_subfilter_printed
            TimelinePhotoSubfilter.QualityLimited -> R.string.timeline_subfilter_quality_limited
            TimelinePhotoSubfilter.Duplicates -> R.string.timeline_subfilter_duplicates
        }

    /**
     * Empty-state copy exists only for ReadyToPublish and Published, the placeholder slots; other
     * chips get none here.
     */
    fun readyToPublishEmptyTitleRes(): Int = R.string.timeline_subfilter_ready_to_publish_empty_title

    fun readyToPublishEmptyBodyRes(): Int = R.string.timeline_subfilter_ready_to_publish_empty_body

    fun publishedEmptyTitleRes(): Int = R.string.timeline_subfilter_published_empty_title

    fun publishedEmptyBodyRes(): Int = R.string.timeline_subfilter_published_empty_body
}
