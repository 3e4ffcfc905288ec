/*
 * Serializable response body with a single integer field, written.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable data class PublishPersonTagsResponse(val written: Int)
