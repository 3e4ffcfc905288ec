/*
 * Holds a 400 millisecond debounce delay for the banner probe.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 本机记忆生成横幅探测的调度常量。 */
object TimelineMemoirGenerateBannerProbe {
    const val DEBOUNCE_MILLISECONDS: Long = 400L
}
