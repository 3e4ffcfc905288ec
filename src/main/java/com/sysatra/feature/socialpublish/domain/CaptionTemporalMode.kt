/*
 * Defines two temporal modes for captions; nothing here gives them behavior.
 */
package com.sysatra.feature.socialpublish.domain

enum class CaptionTemporalMode {
    NEWEST_DOMINANT,

    RECAP_DOMINANT,
}
