/*
 * Keeps one enum choice in a preferences DataStore, stored as the entry's name string.
 * sortDirection reads the current snapshot once and maps the stored name back to an entry.
 * setSortDirection writes the name in a single edit transaction. The class is an app-wide
 * singleton built on the application context, so every caller shares the same DataStore file.
 */
package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

private val Context.personDetailSortDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_person_detail_sort"
)

/**
 * The photo-taken sort direction of the person detail screen, kept across launches.
 */
@Singleton
class PersonDetailSortStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * An unknown or missing value reads as [PhotoTakenSortDirection.NewestFirst].
     */
    suspend fun sortDirection(): PhotoTakenSortDirection {
        // first() takes the current snapshot and stops collecting, so writes made after this call
        // returns are not seen by it.
        val stored = context.personDetailSortDataStore.data.first()[KEY_DIRECTION]
        // Matching is by exact name. A stored string that equals no current entry falls back just
        // like a missing key, so a value left by a renamed entry reads as NewestFirst.
        return PhotoTakenSortDirection.entries.firstOrNull { it.name == stored }
            ?: PhotoTakenSortDirection.NewestFirst
    }

    suspend fun setSortDirection(direction: PhotoTakenSortDirection) {
        context.personDetailSortDataStore.edit { preferences ->
            preferences[KEY_DIRECTION] = direction.name
        }
    }

    private companion object {
        val KEY_DIRECTION = stringPreferencesKey("sort_direction")
    }
}
