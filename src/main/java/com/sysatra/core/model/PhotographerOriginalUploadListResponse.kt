package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** 촬영자 오리지널 업로드 목록 응답. */
@Serializable
data class PhotographerOriginalUploadListResponse(
  val items: List<PhotographerOriginalUploadItemDto> = emptyList(),
)
