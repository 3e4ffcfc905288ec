package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** Generic mutation `{ ok }` plus optional flags (`removed`, `revoked`, `left`). */
@Serializable
data class AlbumActionOkResponse(
    val removed: Boolean? = null,
    val revoked: Boolean? = null,
    val left: Boolean? = null,
    val ok: Boolean? = null,
)
