package com.sysatra.feature.socialpublish.domain

import java.util.UUID

/**
 * One reference photo of a [ProductItem]: a media row plus its optional
 * embedding ([embeddingBlob]) and the raw identifier of the model that
 * produced it ([embeddingModelRaw]).
 */
data class ProductItemPhoto(
    val id: String = UUID.randomUUID().toString(),
    val mediaId: Long,
    val uri: String,
    val embeddingBlob: ByteArray? = null,
    val embeddingModelRaw: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
