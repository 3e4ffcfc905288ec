/*
 * Decodes a reply's ok flag, which reads false when the key is absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistOkResponse(
    val ok: Boolean = false,
)
