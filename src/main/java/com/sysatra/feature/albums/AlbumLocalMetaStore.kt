/*
 * Persists per-album local metadata in one Preferences DataStore: rules and descriptions, review
 * and auto-enroll markers, cover asset ids, folded group counts and linked system album bucket
 * ids. Most entries are keyed by user and album, while folded counts, system album links and
 * legacy entries are keyed by album alone. Reads take one snapshot with data.first(), and writes
 * go through edit, which applies each change set as one transaction. Rule and description reads
 * first move a legacy album-only rule to the user's scoped key, and delete wipes every user's
 * entries for an album.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.SmartAlbumRule
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The top-level delegate gives one DataStore per process for this file name, because the library
 * rejects a second DataStore on the same file.
 */
private val Context.albumLocalMetaDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_album_local_meta",
)

@Singleton
class AlbumLocalMetaStore @Inject constructor(
  @ApplicationContext private val context: Context,
) {
  // Ignores fields in stored rule JSON that SmartAlbumRule does not declare, so their presence
  // does not fail the decode.
  private val json = Json { ignoreUnknownKeys = true }

  private fun metaScope(userId: String, albumId: String): String =
    AlbumLocalMetaKeying.metaScope(userId, albumId)

  // Scoped keys embed user and album, e.g. user u1 and album a9 give description_u1__a9, and
  // delete relies on this "__albumId" ending.
  private fun descriptionKey(userId: String, albumId: String) =
    stringPreferencesKey("description_${metaScope(userId, albumId)}")

  private fun ruleKey(userId: String, albumId: String) =
    stringPreferencesKey("rule_${metaScope(userId, albumId)}")

  private fun firstAutoEnrollKey(userId: String, albumId: String) =
    longPreferencesKey("first_auto_enroll_${metaScope(userId, albumId)}")

  private fun initialReviewKey(userId: String, albumId: String) =
    booleanPreferencesKey("initial_review_${metaScope(userId, albumId)}")

  // The keys below carry no userId, so every user on the device shares them; the legacy ones are
  // read only for migration and cover fallback.
  internal fun legacyDescriptionKey(albumId: String) = stringPreferencesKey("description_$albumId")
  internal fun legacyRuleKey(albumId: String) = stringPreferencesKey("rule_$albumId")
  internal fun foldedGroupCountKey(albumId: String) = intPreferencesKey("folded_group_count_$albumId")
  internal fun coverLocalAssetKey(userId: String, albumId: String) =
    stringPreferencesKey("cover_local_${metaScope(userId, albumId)}")

  internal fun legacyCoverLocalAssetKey(albumId: String) = stringPreferencesKey("cover_local_$albumId")
  internal fun exportedSystemAlbumKey(albumId: String) = stringPreferencesKey("exported_system_album_$albumId")
  internal fun sourceSystemAlbumKey(albumId: String) = stringPreferencesKey("source_system_album_$albumId")

  // Blank ids make this a no-op. It writes the description, the encoded rule and the review flag
  // in one edit, and passing false is the only way save records review as not completed.
  suspend fun save(
    userId: String,
    albumId: String,
    descriptionRaw: String,
    rule: SmartAlbumRule,
    initialReviewCompleted: Boolean = true,
  ) {
    if (userId.isBlank() || albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[descriptionKey(userId, albumId)] = descriptionRaw
      prefs[ruleKey(userId, albumId)] = json.encodeToString(SmartAlbumRule.serializer(), rule)
      prefs[initialReviewKey(userId, albumId)] = initialReviewCompleted
    }
  }

  suspend fun ruleFor(userId: String, albumId: String): SmartAlbumRule? {
    if (userId.isBlank() || albumId.isBlank()) return null
    // Migration runs before the read so that a rule stored under the legacy album-only key is
    // returned for this user.
    migrateLegacyRuleIfNeeded(userId, albumId)
    val raw = context.albumLocalMetaDataStore.data.first()[ruleKey(userId, albumId)] ?: return null
    // Stored JSON that fails to decode yields null instead of throwing.
    return runCatching { json.decodeFromString(SmartAlbumRule.serializer(), raw) }.getOrNull()
  }

  suspend fun descriptionFor(userId: String, albumId: String): String? {
    if (userId.isBlank() || albumId.isBlank()) return null
    migrateLegacyRuleIfNeeded(userId, albumId)
    return context.albumLocalMetaDataStore.data.first()[descriptionKey(userId, albumId)]
  }

  // Removes the description, rule and review flag together, after which initialReviewCompleted
  // reads true again because a missing flag defaults to true; the auto-enroll time and the cover
  // are kept.
  suspend fun clearRule(userId: String, albumId: String) {
    if (userId.isBlank() || albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs.remove(descriptionKey(userId, albumId))
      prefs.remove(ruleKey(userId, albumId))
      prefs.remove(initialReviewKey(userId, albumId))
    }
  }

  suspend fun firstAutoEnrollCompletedAt(userId: String, albumId: String): Long? {
    if (userId.isBlank() || albumId.isBlank()) return null
    return context.albumLocalMetaDataStore.data.first()[firstAutoEnrollKey(userId, albumId)]
  }

  // Stores the wall-clock time in milliseconds, and a repeat call overwrites it with the later
  // time; of the methods here, only delete removes it.
  suspend fun markFirstAutoEnrollCompleted(userId: String, albumId: String) {
    if (userId.isBlank() || albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[firstAutoEnrollKey(userId, albumId)] = System.currentTimeMillis()
    }
  }

  /**
   * 是否已完成/延后该相册的首次审核。
   *
   * 参数为空或尚无记录时返回 true。
   */
  suspend fun initialReviewCompleted(userId: String, albumId: String): Boolean {
    if (userId.isBlank() || albumId.isBlank()) return true
    return context.albumLocalMetaDataStore.data.first()[initialReviewKey(userId, albumId)] ?: true
  }

  /** 把指定相册的首次审核状态标为 true。 */
  suspend fun markInitialReviewCompleted(userId: String, albumId: String) {
    if (userId.isBlank() || albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[initialReviewKey(userId, albumId)] = true
    }
  }

  /** 写入首次审核状态：true=已完成/延后；false=未完成。 */
  suspend fun setInitialReviewCompleted(userId: String, albumId: String, completed: Boolean) {
    if (userId.isBlank() || albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[initialReviewKey(userId, albumId)] = completed
    }
  }

  suspend fun delete(albumId: String) {
    if (albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      val suffix = "__$albumId"
      // Collects keys of every value type: all users' scoped entries by the "__albumId" ending,
      // plus each album-only key for this album.
      val keys = prefs.asMap().keys.filter { key ->
        key.name.endsWith(suffix) ||
          key.name == legacyDescriptionKey(albumId).name ||
          key.name == legacyRuleKey(albumId).name ||
          key.name == foldedGroupCountKey(albumId).name ||
          key.name == legacyCoverLocalAssetKey(albumId).name ||
          key.name == exportedSystemAlbumKey(albumId).name ||
          key.name == sourceSystemAlbumKey(albumId).name
      }
      keys.forEach { prefs.remove(it) }
    }
  }

  suspend fun saveFoldedGroupCount(albumId: String, count: Int) {
    // Negative counts are ignored, which leaves any earlier value in place.
    if (albumId.isBlank() || count < 0) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[foldedGroupCountKey(albumId)] = count
    }
  }

  // Reads one snapshot for all ids and leaves albums without a stored count out of the map, e.g.
  // ids [a, b] with only a stored give {a=count}.
  suspend fun foldedGroupCountsByAlbumId(albumIds: Collection<String>): Map<String, Int> {
    if (albumIds.isEmpty()) return emptyMap()
    val prefs = context.albumLocalMetaDataStore.data.first()
    return albumIds.mapNotNull { albumId ->
      prefs[foldedGroupCountKey(albumId)]?.let { albumId to it }
    }.toMap()
  }

  suspend fun invalidateFoldedGroupCount(albumId: String) {
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs.remove(foldedGroupCountKey(albumId))
    }
  }

  // Prefers the user's scoped cover, then falls back to the legacy album-only key, treating blank
  // stored values as missing; a blank userId reads only the legacy key.
  suspend fun coverLocalAssetId(userId: String, albumId: String): String? {
    if (albumId.isBlank()) return null
    val prefs = context.albumLocalMetaDataStore.data.first()
    if (userId.isNotBlank()) {
      prefs[coverLocalAssetKey(userId, albumId)]?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return prefs[legacyCoverLocalAssetKey(albumId)]?.takeIf { it.isNotBlank() }
  }

  // A null or blank id clears both the scoped and the legacy cover. With a user, it writes the
  // scoped key and removes the legacy value that other users would otherwise fall back to; with a
  // blank user, it writes only the legacy key.
  suspend fun setCoverLocalAssetId(userId: String, albumId: String, localAssetId: String?) {
    if (albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      val scopedKey = if (userId.isNotBlank()) coverLocalAssetKey(userId, albumId) else null
      val legacyKey = legacyCoverLocalAssetKey(albumId)
      if (localAssetId.isNullOrBlank()) {
        scopedKey?.let { prefs.remove(it) }
        prefs.remove(legacyKey)
      } else if (scopedKey != null) {
        prefs[scopedKey] = localAssetId
        prefs.remove(legacyKey)
      } else {
        prefs[legacyKey] = localAssetId
      }
    }
  }

  // Batch form of coverLocalAssetId over one snapshot, which omits albums that have neither a
  // scoped nor a legacy non-blank value.
  suspend fun coverLocalAssetIdsByAlbumId(
    userId: String,
    albumIds: Collection<String>,
  ): Map<String, String> {
    if (albumIds.isEmpty()) return emptyMap()
    val prefs = context.albumLocalMetaDataStore.data.first()
    return albumIds.mapNotNull { albumId ->
      val value = when {
        userId.isNotBlank() -> prefs[coverLocalAssetKey(userId, albumId)]?.takeIf { it.isNotBlank() }
        else -> null
      }
      val resolved = value ?: prefs[legacyCoverLocalAssetKey(albumId)]?.takeIf { it.isNotBlank() }
      resolved?.let { albumId to it }
    }.toMap()
  }

  suspend fun exportedSystemAlbumLocalId(albumId: String): String? {
    if (albumId.isBlank()) return null
    return context.albumLocalMetaDataStore.data.first()[exportedSystemAlbumKey(albumId)]
  }

  suspend fun saveExportedSystemAlbumLocalId(albumId: String, bucketId: String) {
    if (albumId.isBlank() || bucketId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[exportedSystemAlbumKey(albumId)] = bucketId
    }
  }

  suspend fun clearExportedSystemAlbumLocalId(albumId: String) {
    if (albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs.remove(exportedSystemAlbumKey(albumId))
    }
  }

  suspend fun sourceSystemAlbumLocalId(albumId: String): String? {
    if (albumId.isBlank()) return null
    return context.albumLocalMetaDataStore.data.first()[sourceSystemAlbumKey(albumId)]
  }

  suspend fun saveSourceSystemAlbumLocalId(albumId: String, bucketId: String) {
    if (albumId.isBlank() || bucketId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs[sourceSystemAlbumKey(albumId)] = bucketId
    }
  }

  suspend fun clearSourceSystemAlbumLocalId(albumId: String) {
    if (albumId.isBlank()) return
    context.albumLocalMetaDataStore.edit { prefs ->
      prefs.remove(sourceSystemAlbumKey(albumId))
    }
  }

  // Reverse lookup from a bucket id to the album whose source link holds it; only the first
  // matching entry is returned if several albums hold the same bucket.
  suspend fun findAlbumIdBySourceSystemAlbumLocalId(bucketId: String): String? =
    findAlbumIdBySystemAlbumBucketId(bucketId, "source_system_album_")

  suspend fun findAlbumIdByExportedSystemAlbumLocalId(bucketId: String): String? =
    findAlbumIdBySystemAlbumBucketId(bucketId, "exported_system_album_")

  // Returns (source, exported) sets of every non-blank string value under the two prefixes, with
  // duplicates collapsed in insertion order.
  suspend fun accountedSystemAlbumLocalIds(): Pair<Set<String>, Set<String>> {
    val prefs = context.albumLocalMetaDataStore.data.first()
    val sourceIds = linkedSetOf<String>()
    val exportedIds = linkedSetOf<String>()
    prefs.asMap().forEach { (key, value) ->
      val id = (value as? String)?.takeIf { it.isNotBlank() } ?: return@forEach
      when {
        key.name.startsWith("source_system_album_") -> sourceIds += id
        key.name.startsWith("exported_system_album_") -> exportedIds += id
      }
    }
    return sourceIds to exportedIds
  }

  private suspend fun findAlbumIdBySystemAlbumBucketId(
    bucketId: String,
    keyPrefix: String,
  ): String? {
    if (bucketId.isBlank()) return null
    val prefs = context.albumLocalMetaDataStore.data.first()
    // Matches the key prefix and the exact value, then strips the prefix to recover the album id,
    // e.g. key source_system_album_42 holding bucket 7 yields 42.
    return prefs.asMap().entries.firstOrNull { (key, value) ->
      key.name.startsWith(keyPrefix) && value == bucketId
    }?.key?.name?.removePrefix(keyPrefix)
  }

  // The first user to read an album's rule claims the legacy rule, and an existing scoped rule is
  // never overwritten. Both legacy entries are removed either way, so later calls return early.
  private suspend fun migrateLegacyRuleIfNeeded(userId: String, albumId: String) {
    val prefs = context.albumLocalMetaDataStore.data.first()
    // The snapshot check avoids a write transaction on every read when there is nothing to
    // migrate.
    if (prefs[legacyRuleKey(albumId)] == null) return
    context.albumLocalMetaDataStore.edit {
      // Re-reads inside edit because another edit may have removed the legacy rule since the
      // snapshot.
      val legacyRule = it[legacyRuleKey(albumId)] ?: return@edit
      if (it[ruleKey(userId, albumId)] == null) {
        it[ruleKey(userId, albumId)] = legacyRule
        // The legacy description is copied only together with the rule, so it never replaces a
        // description kept with an existing scoped rule.
        it[legacyDescriptionKey(albumId)]?.let { desc -> it[descriptionKey(userId, albumId)] = desc }
      }
      it.remove(legacyRuleKey(albumId))
      it.remove(legacyDescriptionKey(albumId))
    }
  }
}
