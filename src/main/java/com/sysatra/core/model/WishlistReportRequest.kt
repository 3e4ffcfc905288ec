/*
 * Serializable body holding one reason string, encoded under the JSON key "reason".
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistReportRequest(val reason: String)
