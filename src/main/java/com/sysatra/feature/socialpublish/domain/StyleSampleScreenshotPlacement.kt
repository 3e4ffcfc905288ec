package com.sysatra.feature.socialpublish.domain

/**
 * Per-screenshot include / exclude / uncertain verdict for the style library.
 *
 * `wire` is the string form of each verdict; [Companion.fromWire] maps it back and yields `null`
 * for any other value.
 */
enum class StyleSampleScreenshotPlacement(val wire: String) {
    INCLUDE("include"),
    EXCLUDE("exclude"),
    UNCERTAIN("uncertain"),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive: "Include" or " include" gives null.
         */
        fun fromWire(raw: String): StyleSampleScreenshotPlacement? =
            entries.firstOrNull { it.wire == raw }
    }
}
