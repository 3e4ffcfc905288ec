package com.sysatra.core.model

data class AudienceBadgeRender(
    val structure: AudienceBadgeStructure,
    val showsMore: Boolean,
    /** Null when there are no people to name. */
    val peopleText: String?,
    val isViewer: Boolean,
)
