package com.sysatra.feature.albums

/**
 * File-private, so only code in this file can read it.
 */
private const val HOME_GRID_PREVIEW_COUNT = 4
