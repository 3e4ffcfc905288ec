/*
 * Holds the navigation route strings for the digitization flow as compile-time constants, so
 * screens refer to one shared name instead of repeating literals.
 */
package com.sysatra.feature.digitization

/**
 * Every route shares the same leading path segment, which keeps them in one namespace.
 */
object DigitizationRoutes {
  const val Entry = "digitization/entry"
  const val AlbumPageReview = "digitization/album_page_review"
  const val Camera = "digitization/camera"
  const val LibraryImport = "digitization/library_import"
  const val CropEditor = "digitization/crop_editor"
  const val Workbench = "digitization/workbench"
  const val BatchSave = "digitization/batch_save"
  const val Save = "digitization/save"
  const val BatchCrop = "digitization/batch_crop"
}
