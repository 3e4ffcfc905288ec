/*
 * Carries a pool plan's ids and reuse flag without its pending expand confirmation; the default
 * false applies only when the class is built directly.
 */
package com.sysatra.feature.mosaic.domain

data class MosaicComposePresentation(
    val representativeAssetIds: List<String>,
    val libraryScopeAssetIds: List<String>?,
    val allowsElevatedReuse: Boolean = false,
) : Any() {
    constructor(plan: MosaicPoolPlan) : this(
        plan.representativeAssetIds,
        plan.libraryScopeAssetIds,
        plan.allowsElevatedReuse
    )
}
