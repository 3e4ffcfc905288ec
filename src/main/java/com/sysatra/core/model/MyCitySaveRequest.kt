/*
 * Serializable request with one required poiId string; decoding fails if it is missing.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCitySaveRequest(val poiId: String)
