package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 얼굴 1건을 업로드할 때의 항목. */
@Serializable
data class PhotoFaceUploadItemDto(
  @SerialName("face_id") val faceId: String? = null,
  val bbox: FaceBBoxDto,
  @SerialName("embedding_b64") val embeddingB64: String,
  val model: String,
  val quality: Float = 0f,
  /** 이미 알려진 인물이 있으면 지정 */
  @SerialName("person_id") val personId: String? = null,
)
