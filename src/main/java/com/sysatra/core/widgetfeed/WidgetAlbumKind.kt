package com.sysatra.core.widgetfeed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Kind of album listed in a [WidgetAlbumIndexEntry]. */
@Serializable
enum class WidgetAlbumKind {
    /**
     * Encoded names come from SerialName, so renaming a constant keeps the wire value.
     */
    @SerialName("feed")
    Feed,

    @SerialName("family")
    Family,

    @SerialName("group")
    Group,

    @SerialName("private")
    PrivateAlbum,
    /**
     * Kotlin requires this semicolon before enum members.
     */
    ;

    /** Family and group albums count as shared. */
    val isShared: Boolean get() = this == Family || this == Group
}
