/*
 * Maps the banner's title, body and action text to string resource ids.
 */
package com.sysatra.feature.timeline

internal object TimelineLimitedAccessCopy {
    fun titleRes(): Int = R.string.timeline_limited_title

    fun bodyRes(): Int = R.string.timeline_limited_body

    fun actionRes(): Int = R.string.timeline_limited_action
}
