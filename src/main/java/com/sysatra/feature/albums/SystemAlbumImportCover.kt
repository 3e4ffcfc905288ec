/*
 * Holds a single compile-time integer constant in a stateless object.
 */
package com.sysatra.feature.albums

internal object SystemAlbumImportCover {

  /**
   * As a const val, callers inline this value at compile time.
   */
  const val PATCH_URI_LIMIT = 4
}
