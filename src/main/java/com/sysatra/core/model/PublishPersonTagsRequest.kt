/*
 * Serializable request body carrying a list of person tag item DTOs.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable data class PublishPersonTagsRequest(val tags: List<PublishPersonTagItemDto>)
