package com.sysatra.feature.albums

/** Preferences key names used for pending system album imports. */
internal object SystemAlbumImportPendingKeys {
  /**
   * The suffix is part of the stored name, so altering it loses entries saved earlier.
   */
  const val PENDING_MAP_V1 = "pending_map_v1"
}
