/*
 * Lists the mosaic preview's three load phases: loading, ready and failed.
 */
package com.sysatra.feature.mosaic.ui

enum class MosaicLoadState {
    LOADING,
    READY,
    FAILED,
}
