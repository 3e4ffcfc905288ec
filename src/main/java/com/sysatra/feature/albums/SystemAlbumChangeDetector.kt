package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Tracks which system albums have already been surfaced to the user and which
 * have already been imported.
 *
 * The two stores are kept separate:
 *   - `known_ids_v1` holds the bucket ids the user has already seen.
 *   - `imported_ids_v1` holds the bucket ids that were imported.
 */
@Singleton
class SystemAlbumChangeDetector @Inject constructor(
  @ApplicationContext private val context: Context,
  private val localMetaStore: AlbumLocalMetaStore,
) {
  /**
   * Values are looked up by these names, so renaming one orphans data already stored.
   */
  private val knownIdsKey = stringSetPreferencesKey("known_ids_v1")
  private val importedIdsKey = stringSetPreferencesKey("imported_ids_v1")
  private val firstPromptDismissedKey = booleanPreferencesKey("first_prompt_dismissed_v1")

  /**
   * Returns system albums that the user has not yet been shown AND that are not
   * already accounted for by [AlbumLocalMetaStore].
   */
  suspend fun detectNewAlbums(
    current: List<SystemMediaAlbumSummary>,
  ): List<SystemMediaAlbumSummary> {
    // This is empty when nothing was ever marked, and then every unaccounted album is returned.
    val known = knownIds()
    val (accountedIds, accountedNames) = localMetaStore.accountedSystemAlbumLocalIds()
    return current.filter {
      it.bucketId !in known &&
        it.bucketId !in accountedIds &&
        it.bucketId !in accountedNames
    }
  }

  /**
   * The first prompt is only shown when the user already has a user album and
   * has not dismissed it yet.
   */
  suspend fun shouldShowFirstPrompt(hasAnyUserAlbum: Boolean): Boolean {
    // With no user album the prompt never shows, and the store is not read.
    if (!hasAnyUserAlbum) return false
    val pref = context.systemAlbumDetectorStore.data.first()
    // A missing flag counts as not dismissed.
    return !pref[firstPromptDismissedKey].orFalse()
  }

  /**
   * Marks the given system album ids as "seen" so they will not reappear when the
   * dialog is re-opened next time.
   */
  suspend fun markSeen(ids: Collection<String>) {
    // Empty input skips the edit entirely, so nothing is written.
    if (ids.isEmpty()) return
    // Merging inside the edit keeps additions from other edits, and ids are only ever added, never
    // removed.
    context.systemAlbumDetectorStore.edit { prefs ->
      val cur = prefs[knownIdsKey] ?: emptySet()
      val updated = cur.toMutableSet()
      updated += ids
      prefs[knownIdsKey] = updated
    }
  }

  /**
   * Records the given system album ids in `imported_ids_v1` (together with the
   * albums [AlbumLocalMetaStore] already accounts for) and marks them as seen.
   */
  suspend fun markImported(ids: Collection<String>) {
    if (ids.isEmpty()) return
    // These are two separate edits, with the imported cache written first, and they are not atomic
    // together.
    reconcileImportedCache(ids)
    context.systemAlbumDetectorStore.edit { prefs ->
      val cur = prefs[knownIdsKey] ?: emptySet()
      prefs[knownIdsKey] = cur + ids
    }
  }

  /** Marks the first prompt as dismissed and the currently visible candidates as seen. */
  suspend fun dismissFirstPrompt(currentBucketIds: Collection<String>) {
    // There is no empty check, so the flag is set even with no ids, in the same edit.
    context.systemAlbumDetectorStore.edit { prefs ->
      prefs[firstPromptDismissedKey] = true
      val cur = prefs[knownIdsKey] ?: emptySet()
      prefs[knownIdsKey] = cur + currentBucketIds
    }
  }

  /**
   * Unions [ids] with the locally-accounted bucket ids and the existing
   * `imported_ids_v1` cache, then persists the result back.
   */
  private suspend fun reconcileImportedCache(ids: Collection<String>) {
    // The accounted ids are read before the edit starts, and the names half is not used here.
    val (accountedIds, _) = localMetaStore.accountedSystemAlbumLocalIds()
    val authoritative = accountedIds + ids
    context.systemAlbumDetectorStore.edit { prefs ->
      val cur = prefs[importedIdsKey] ?: emptySet()
      val updated = cur.toMutableSet()
      updated += authoritative
      prefs[importedIdsKey] = updated
    }
  }

  private suspend fun knownIds(): Set<String> {
    val pref = context.systemAlbumDetectorStore.data.first()
    return pref[knownIdsKey] ?: emptySet()
  }

  private fun Boolean?.orFalse(): Boolean = this == true
}
