/*
 * Persists the album-detail sort order as one string in its own preferences DataStore: set writes
 * the order's storageValue, and get reads the stored string once and turns it back into an
 * AlbumSortOrder.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Filename of the album-detail-sort DataStore. */
private const val ALBUM_DETAIL_SORT_DATASTORE_NAME = "sysatra_album_detail_sort"

/**
 * Reads/writes the album-detail sort preference in this feature's own DataStore.
 */
@Singleton
class AlbumDetailSortPreferences @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Holds [AlbumSortOrder.storageValue] of the chosen order. */
    private val sortOrderKey = stringPreferencesKey("album.detail.sortOrder")

    /**
     * Takes only the first emission of the data flow, so callers get a one-time snapshot rather
     * than updates; the key is absent (null) until set has run.
     */
    suspend fun get(): AlbumSortOrder =
        AlbumSortOrder.fromStorage(
            context.albumDetailSortDataStore.data.map { it[sortOrderKey] }.first(),
        )

    suspend fun set(order: AlbumSortOrder) {
        // edit commits the change atomically and overwrites any earlier value under the same key.
        context.albumDetailSortDataStore.edit { it[sortOrderKey] = order.storageValue }
    }
}

/**
 * A top-level delegate keeps a single DataStore per file in the process, as DataStore requires.
 */
private val Context.albumDetailSortDataStore by preferencesDataStore(
    name = ALBUM_DETAIL_SORT_DATASTORE_NAME,
)
