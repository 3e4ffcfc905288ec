@file:JvmName("SystemAlbumChangeDetectorKt")

package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// ---------------------------------------------------------------------------
// DataStore extension
// ---------------------------------------------------------------------------

internal val Context.systemAlbumDetectorStore by preferencesDataStore(
  name = "sysatra_system_album_detector",
)
