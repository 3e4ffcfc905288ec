/*
 * Serializable longform job result; its variants default to an empty list when absent.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import kotlinx.serialization.Serializable

@Serializable
data class LongformJobResult(
  val variants: List<LongformGenerateVariant> = emptyList(),
)
