package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * Response payload for fork creation.
 *
 * Returns the fork draft together with the variants.
 */
@Serializable
data class ForkArticleDraftResponse(
  val draft: ArticleDraftResponse,
  /** Variants returned alongside the draft; omitted when absent. */
  val variants: List<LongformGenerateVariant>? = null,
)
