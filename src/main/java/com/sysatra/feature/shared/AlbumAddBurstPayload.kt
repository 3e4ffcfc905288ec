package com.sysatra.feature.shared

import com.sysatra.core.model.PresentationGroupRequestDto

/** Burst assignments and presentation groups derived from the selected local assets. */
data class AlbumAddBurstPayload(
    val burstGroupKeys: List<String>,
    val presentationGroups: List<PresentationGroupRequestDto>,
)
