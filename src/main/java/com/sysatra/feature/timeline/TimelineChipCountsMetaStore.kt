/*
 * Stores one TimelineChipCountsMeta value as a JSON string under a single key in an app-wide
 * preferences DataStore. save encodes and writes it, load reads the current snapshot and decodes
 * it, and clear removes the key so the next load returns null.
 */
package com.sysatra.feature.timeline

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
import kotlinx.serialization.json.Json

/** DataStore holding the library chip-counts meta. */
private val Context.timelineChipCountsDataStore by
    preferencesDataStore(name = "sysatra_timeline_chip_counts")

/**
 * Persists [TimelineChipCountsMeta] as JSON so the chip strip can show the library total
 * after a process restart without loading the photo rows.
 */
@Singleton
class TimelineChipCountsMetaStore @Inject constructor(@ApplicationContext private val context: Context) {
  private val dataStore = context.timelineChipCountsDataStore
  // Unknown fields in a stored JSON string are skipped instead of failing the decode.
  private val json = Json {
    ignoreUnknownKeys = true
  }

  suspend fun load(): TimelineChipCountsMeta? {
    // Returns null both when the key was never written and when the stored string fails to decode,
    // so callers cannot tell these cases apart.
    val raw = dataStore.data.first()[metaKey] ?: return null
    return runCatching { json.decodeFromString(TimelineChipCountsMeta.serializer(), raw) }.getOrNull()
  }

  suspend fun save(meta: TimelineChipCountsMeta) {
    val encoded = json.encodeToString(TimelineChipCountsMeta.serializer(), meta)
    dataStore.edit { preferences -> preferences[metaKey] = encoded }
  }

  // Removes only this key; other entries in the DataStore are left as they are.
  suspend fun clear() {
    dataStore.edit { preferences -> preferences.remove(metaKey) }
  }

  private companion object {
    val metaKey: Preferences.Key<String> = stringPreferencesKey("chip_counts_json")
  }
}
