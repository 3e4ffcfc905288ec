/*
 * Classifies which audiences an album share targets (family, custom group, both or none); the
 * include flags let callers test one audience without also checking BOTH.
 */
package com.sysatra.feature.shared

enum class AlbumShareNotifyArm {
    NONE,
    FAMILY,
    CUSTOM_GROUP,
    BOTH,
    ;

    val includesFamily get() = this == FAMILY || this == BOTH

    val includesCustomGroup get() = this == CUSTOM_GROUP || this == BOTH

    companion object {
        /**
         * Only visibility counts here, so this yields NONE or FAMILY, never CUSTOM_GROUP or BOTH.
         */
        fun fromVisibility(visibility: String): AlbumShareNotifyArm =
            from(visibility, false, false)

        fun from(
            visibility: String,
            sharedWithFamily: Boolean,
            hasCustomGroup: Boolean,
        ): AlbumShareNotifyArm {
            // Case-insensitive, so "Family" matches; sharedWithFamily alone also sets family.
            val family = visibility.equals("family", true) || sharedWithFamily
            val custom = hasCustomGroup
            return when {
                family && custom -> BOTH
                family -> FAMILY
                custom -> CUSTOM_GROUP
                else -> NONE
            }
        }
    }
}
