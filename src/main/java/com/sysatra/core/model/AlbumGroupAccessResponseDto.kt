/*
 * Decodes an album's group grants; a missing grants field becomes an empty list, and a missing
 * can_add_group_grant stays null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumGroupAccessResponseDto(
  val grants: List<AlbumGroupAccessGrantDto> = emptyList(),
  @SerialName("can_add_group_grant") val canAddGroupGrant: Boolean? = null,
)
