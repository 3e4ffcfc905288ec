package com.sysatra.feature.albums

/** Default values used when creating albums during system album import. */
internal object SystemAlbumImportDefaults {
  /**
   * Changing these literals changes the values given to albums created on import.
   */
  const val ALBUM_VISIBILITY_PRIVATE = "private"
  const val ALBUM_TYPE_USER = "user"
}
