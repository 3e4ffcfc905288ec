/*
 * Holds one compile-time character limit shared as a constant.
 */
package com.sysatra.feature.socialpublish.domain

object PublishBriefSpec {
    const val MAX_CHARS = 100
}
