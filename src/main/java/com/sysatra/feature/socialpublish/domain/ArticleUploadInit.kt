/*
 * Serializable upload-init payload read from snake_case JSON keys; the upload URL and headers may
 * be absent and then default to null.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleUploadInit(
    @SerialName("oss_key") val ossKey: String,
    @SerialName("upload_url") val uploadURL: String? = null,
    @SerialName("expires_at_iso") val expiresAtISO: String,
    val headers: Map<String, String>? = null,
)
