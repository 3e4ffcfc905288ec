/*
 * Keeps timeline and export settings in one Preferences DataStore: a dirty flag with projection
 * and snapshot version numbers, per-row preferred and excluded ID lists, a set of skipped rows, a
 * face-export toggle and generate-banner state. Each getter reads the current snapshot through
 * data.first(), and each setter writes through edit(). Collections are stored as JSON strings, and
 * an unreadable value reads as empty. An empty collection removes its key instead of storing an
 * empty JSON value.
 */
package com.sysatra.feature.socialpublish.memoir.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The preferencesDataStore delegate yields one DataStore per process for this name, and every
 * method below goes through it.
 */
val Context.memoirPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_memoir_preferences"
)

@Singleton
class MemoirPreferencesStore @Inject constructor(
  @ApplicationContext private val context: Context,
) {
  private val json = Json { ignoreUnknownKeys = true }

  // A missing key counts as not dirty.
  suspend fun isDirty(): Boolean =
    context.memoirPreferencesDataStore.data.first()[dirtyKey] == true

  suspend fun markDirty() {
    context.memoirPreferencesDataStore.edit { it[dirtyKey] = true }
  }

  suspend fun clearDirty() {
    context.memoirPreferencesDataStore.edit { it[dirtyKey] = false }
  }

  // Marks the store dirty when the stored projection version differs from
  // CURRENT_PROJECTION_VERSION, including when no version was ever stored. The isDirty check skips
  // the write when the flag is already set.
  suspend fun markDirtyIfProjectionVersionStale() {
    if (isProjectionVersionStale() && !isDirty()) {
      markDirty()
    }
  }

  suspend fun isProjectionVersionStale(): Boolean =
    lastBuiltProjectionVersion() != CURRENT_PROJECTION_VERSION

  suspend fun lastBuiltProjectionVersion(): Int? {
    val prefs = context.memoirPreferencesDataStore.data.first()
    return if (projectionVersionKey in prefs) prefs[projectionVersionKey] else null
  }

  suspend fun setLastBuiltProjectionVersion(version: Int) {
    context.memoirPreferencesDataStore.edit { it[projectionVersionKey] = version }
  }

  // A missing revision reads as 0.
  suspend fun snapshotRevision(): Int =
    context.memoirPreferencesDataStore.data.first()[snapshotRevisionKey] ?: 0

  suspend fun setSnapshotRevision(revision: Int) {
    context.memoirPreferencesDataStore.edit { it[snapshotRevisionKey] = revision }
  }

  suspend fun preferredByRowId(): Map<String, List<String>> = decodeMap(preferredKey)

  suspend fun excludedByRowId(): Map<String, Set<String>> =
    decodeMap(excludedKey).mapValues { it.value.toSet() }

  suspend fun setPreferred(
    rowId: String,
    ids: List<String>,
  ) {
    val next = preferredByRowId().toMutableMap()
    // An empty list drops the row; for example, setPreferred("r", emptyList()) removes r, and if
    // that leaves the map empty, writeMap deletes the whole key.
    if (ids.isEmpty()) next.remove(rowId) else next[rowId] = ids
    writeMap(preferredKey, next)
  }

  suspend fun setExcluded(
    rowId: String,
    ids: Set<String>,
  ) {
    // Sets are converted to lists because the shared map codec holds lists. They are written
    // sorted, so the same set always produces the same JSON.
    val next = excludedByRowId().mapValues { it.value.toList() }.toMutableMap()
    if (ids.isEmpty()) next.remove(rowId) else next[rowId] = ids.sorted()
    writeMap(excludedKey, next)
  }

  suspend fun skippedRowIds(): Set<String> =
    context.memoirPreferencesDataStore.data
      .first()[skippedKey]
      ?.let { runCatching { json.decodeFromString<List<String>>(it).toSet() }.getOrDefault(emptySet()) }
      .orEmpty()

  suspend fun setSkipped(
    rowId: String,
    skipped: Boolean,
  ) {
    val next = skippedRowIds().toMutableSet()
    // Adding a row that is already present, or removing one that is absent, leaves the set
    // unchanged but still rewrites it.
    if (skipped) next += rowId else next -= rowId
    context.memoirPreferencesDataStore.edit { prefs ->
      if (next.isEmpty()) prefs.remove(skippedKey) else prefs[skippedKey] = json.encodeToString(next.sorted())
    }
  }

  suspend fun excludeFaces(): Boolean =
    context.memoirPreferencesDataStore.data.first()[excludeFacesKey] == true

  suspend fun setExcludeFaces(value: Boolean) {
    context.memoirPreferencesDataStore.edit { it[excludeFacesKey] = value }
  }

  suspend fun isGenerateBannerDismissed(): Boolean =
    context.memoirPreferencesDataStore.data.first()[generateBannerDismissedKey] == true

  /**
   * Counter that is incremented on every call to [dismissGenerateBanner].
   */
  suspend fun generateBannerEpoch(): Int =
    context.memoirPreferencesDataStore.data.first()[generateBannerEpochKey] ?: 0

  suspend fun dismissGenerateBanner() {
    context.memoirPreferencesDataStore.edit {
      it[generateBannerDismissedKey] = true
      // The flag and the epoch change in the same edit, so each dismissal raises the epoch by one:
      // 0 becomes 1, then 2.
      it[generateBannerEpochKey] = (it[generateBannerEpochKey] ?: 0) + 1
    }
  }

  /**
   * Clears the Generate Banner dismissal, if set, once a timeline exists.
   */
  suspend fun noteGenerateBannerTimelineExists() {
    val prefs = context.memoirPreferencesDataStore.data.first()
    // Nothing is written when the flag is not set. Only the flag is reset, so the epoch keeps its
    // count.
    if (prefs[generateBannerDismissedKey] != true) return
    context.memoirPreferencesDataStore.edit { it[generateBannerDismissedKey] = false }
  }

  // Shared by the preferred and excluded readers; a missing key or malformed JSON gives an empty
  // map.
  private suspend fun decodeMap(key: Preferences.Key<String>): Map<String, List<String>> =
    context.memoirPreferencesDataStore.data
      .first()[key]
      ?.let {
        runCatching {
          json.decodeFromString<Map<String, List<String>>>(it)
        }.getOrDefault(emptyMap())
      }.orEmpty()

  private suspend fun writeMap(
    key: Preferences.Key<String>,
    value: Map<String, List<String>>,
  ) {
    context.memoirPreferencesDataStore.edit { prefs ->
      if (value.isEmpty()) prefs.remove(key) else prefs[key] = json.encodeToString(value)
    }
  }

  companion object {
    /**
     * Compared with the stored projection version to decide staleness. Changing this value makes
     * existing stores stale at the next markDirtyIfProjectionVersionStale call.
     */
    const val CURRENT_PROJECTION_VERSION = 2

    private val dirtyKey = booleanPreferencesKey("timeline_dirty")
    private val snapshotRevisionKey = intPreferencesKey("timeline_snapshot_revision")
    private val projectionVersionKey = intPreferencesKey("timeline_projection_version")
    private val preferredKey = stringPreferencesKey("first_screen_preferred")
    private val excludedKey = stringPreferencesKey("first_screen_excluded")
    private val skippedKey = stringPreferencesKey("export_skip_row_ids")
    private val excludeFacesKey = androidx.datastore.preferences.core.booleanPreferencesKey("export_exclude_faces")

    private val generateBannerDismissedKey =
      booleanPreferencesKey(
        "memoir.generateBanner.dismissedForUnlock",
      )
    private val generateBannerEpochKey =
      intPreferencesKey(
        "memoir.generateBanner.dismissEpoch",
      )
  }
}
