/*
 * One geocoding step's result: an optional entity to save plus postprocess, requeue and failure
 * flags.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity

data class GeocodingProcessOutcome(
    val upsert: LocalAssetEntity? = null,
    val emitPostprocess: Boolean = false,
    val requeue: Boolean = false,
    val recordPermanentFailure: Boolean = false,
)
