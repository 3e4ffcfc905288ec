/*
 * Declares the app's Preferences DataStore that holds the album list and cover cache.
 */
@file:JvmName("AlbumListCacheStoreKt")

package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.albumListCacheDataStore by preferencesDataStore(name = "sysatra_album_list_cache")
