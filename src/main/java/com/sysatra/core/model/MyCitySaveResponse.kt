/*
 * Serializable saved and created flags; either flag decodes as false when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCitySaveResponse(
  val saved: Boolean = false,
  val created: Boolean = false,
)
