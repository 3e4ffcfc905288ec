/*
 * Carries a pool-selection result; a non-null library scope list marks the pool as closed.
 */
package com.sysatra.feature.mosaic.domain

data class MosaicPoolPlan(
    val representativeAssetIds: List<String>,
    val libraryScopeAssetIds: List<String>?,
    val pendingExpandConfirm: MosaicExpandConfirmKind?,
    val allowsElevatedReuse: Boolean,
) {
    val isClosedPool: Boolean get() = libraryScopeAssetIds != null
}
