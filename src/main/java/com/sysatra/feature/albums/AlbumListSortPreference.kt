/*
 * Saves the album list sort mode as its enum name in a private shared preferences file and reads
 * it back.
 */
package com.sysatra.feature.albums

import android.content.Context
import com.sysatra.core.model.AlbumListSortMode

internal object AlbumListSortPreference {
    private const val PREFS = "sysatra_album_list"
    private const val KEY = "album.list.sortMode"

    fun load(context: Context): AlbumListSortMode {
        val raw =
            context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "RECENT")
        // A stored name that matches no current entry falls back to RECENT instead of throwing.
        return AlbumListSortMode.entries.firstOrNull { it.name == raw } ?: AlbumListSortMode.RECENT
    }

    fun persist(
        context: Context,
        mode: AlbumListSortMode,
    ) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, mode.name)
            .apply()
    }
}
