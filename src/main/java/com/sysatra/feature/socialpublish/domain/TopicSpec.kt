/*
 * Holds the topic length cap as a compile-time constant shared by callers.
 */
package com.sysatra.feature.socialpublish.domain

// 话题的最大字符数。
object TopicSpec {
    const val MAX_CHARS = 20
}
