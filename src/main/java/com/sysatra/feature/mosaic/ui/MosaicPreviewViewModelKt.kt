/*
 * Maps mosaic domain enums to Android string resources: a degrade reason to its message and a
 * single mode to its title. Both mappings are exhaustive when expressions, so adding an enum
 * constant stops compilation until it is mapped.
 */
@file:JvmName("MosaicPreviewViewModelKt")

package com.sysatra.feature.mosaic.ui

import androidx.annotation.StringRes
import com.sysatra.feature.mosaic.R
import com.sysatra.feature.mosaic.domain.MosaicDegradeReason
import com.sysatra.feature.mosaic.domain.MosaicSingleMode

/**
 * The StringRes annotation lets lint check that the returned Int is used where a string resource
 * id is expected.
 */
@StringRes
fun MosaicDegradeReason.messageRes(): Int = when (this) {
    MosaicDegradeReason.POOL_BELOW_MINIMUM -> R.string.mosaic_degrade_pool_below
    MosaicDegradeReason.FULL_MOSAIC_UNAVAILABLE -> R.string.mosaic_degrade_full_unavailable
}

@StringRes
fun MosaicSingleMode.titleRes(): Int = when (this) {
    MosaicSingleMode.FULL_MOSAIC -> R.string.mosaic_mode_full
    MosaicSingleMode.CURATION -> R.string.mosaic_mode_curation
    MosaicSingleMode.GUIDE -> R.string.mosaic_degrade_pool_below
}
