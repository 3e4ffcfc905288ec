package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore instance for this file name.
 */
private val Context.albumShareNotifyDataStore by preferencesDataStore(name = "sysatra_album_share_notify")
