/*
 * Holds one token string in a class kotlinx.serialization can encode.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AcceptAlbumInviteRequest(val token: String)
