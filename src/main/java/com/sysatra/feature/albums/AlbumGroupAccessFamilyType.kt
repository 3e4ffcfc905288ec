package com.sysatra.feature.albums

/** 家庭组的 group_type 字面量。 */
private object AlbumGroupAccessFamilyType {
    /**
     * Private to this file; same literal as GroupTypes.FAMILY.
     */
    const val FAMILY = "family"
}
