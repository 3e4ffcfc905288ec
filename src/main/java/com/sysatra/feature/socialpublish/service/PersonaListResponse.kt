package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

/**
 * Body of the persona list and persona sync responses.
 */
@Serializable
internal data class PersonaListResponse(
    val personas: List<StylePersonaDTO>,
)
