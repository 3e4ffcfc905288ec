/*
 * Persists recent timeline search queries as one newline-joined string under a single Preferences
 * DataStore key. The queries can be read as a live Flow or as a one-shot load, and save either
 * rewrites or removes that key. Both read paths pass the stored string through decode, so callers
 * get trimmed, non-blank entries.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 时间线搜索最近关键词：一行一个，换行分隔（与 [encode]/[decode] 一致）。 */
@Singleton
class TimelineRecentSearchPreferencesStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.timelineFilterDataStore

    internal val queriesKey = stringPreferencesKey("timeline_search_recent_queries")

    /** 与 [load] 同源。 */
    val queriesFlow: Flow<List<String>> = dataStore.data.map { prefs ->
        decode(prefs[queriesKey])
    }

    suspend fun load(): List<String> {
        val raw = dataStore.data.first()[queriesKey]
        return decode(raw)
    }

    suspend fun save(queries: List<String>) {
        dataStore.edit { p ->
            if (queries.isEmpty()) {
                // An empty list deletes the key instead of storing an empty string, and decode
                // turns an absent key into an empty list.
                p.remove(queriesKey)
            } else {
                p[queriesKey] = encode(queries)
            }
        }
    }

    companion object {
        fun encode(queries: List<String>): String = queries.joinToString("\n")

        /**
         * For example, ["a", " ", "b "] is encoded as a string with three lines and decodes back
         * to ["a", "b"], while an entry containing a line break comes back as several entries.
         */
        fun decode(raw: String?): List<String> = raw
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toList()
            ?: emptyList()
    }
}
