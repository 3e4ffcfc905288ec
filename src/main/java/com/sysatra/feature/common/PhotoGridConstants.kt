package com.sysatra.feature.common

/** Column count and lazy-grid content types for photo grids. */
const val PHOTO_GRID_COLUMNS: Int = 3
/**
 * Lazy grids reuse item slots only within one content type, so keep these distinct.
 */
const val PHOTO_GRID_CONTENT_TYPE_LEADING_HEADER: String = "photo_grid_leading_header"
const val PHOTO_GRID_CONTENT_TYPE_SECTION_HEADER: String = "photo_grid_section_header"
const val PHOTO_GRID_CONTENT_TYPE_PHOTO: String = "photo_grid_photo"
