/*
 * Stores VisionPhotoFacts as JSON in a private SharedPreferences file, with one entry per bucket,
 * ref and modification time in seconds, and can store the image SHA-256 next to each entry under
 * the same key plus a suffix. Each accessor builds its key from the prefix and storageKey, so
 * load, save, invalidate and loadSHA256 all refer to the same entry. A new modification time
 * points to a new entry and leaves the old one in place. defaultPendingVLRefs uses hasCache to
 * pick the refs that still have no facts.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * 按 **`ref | 修改时间秒 | 桶键`** 持久化 **`VisionPhotoFacts`**。
 */
@Singleton
class PhotoVisionPerRefCacheStore
  @Inject
  constructor(
    @ApplicationContext context: Context,
  ) {
    private val prefs: SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Unknown JSON fields are skipped, so stored entries that have extra fields still decode.
    private val json =
      Json {
        ignoreUnknownKeys = true
      }

    // The order is bucket, then ref, then time. For example, bucket "b", ref "r" and time 1700
    // give "b|r|1700".
    fun storageKey(
      ref: String,
      modificationEpochSeconds: Long,
      bucket: String,
    ): String = "$bucket|$ref|$modificationEpochSeconds"

    // A stored string that fails to decode counts as no cache, because load returns null for it.
    fun hasCache(
      ref: String,
      modificationEpochSeconds: Long,
      bucket: String,
    ): Boolean = load(ref, modificationEpochSeconds, bucket) != null

    fun load(
      ref: String,
      modificationEpochSeconds: Long,
      bucket: String,
    ): VisionPhotoFacts? {
      val pk = DEFAULTS_KEY_PREFIX + storageKey(ref, modificationEpochSeconds, bucket)
      val raw = prefs.getString(pk, null) ?: return null
      // Malformed or incompatible JSON gives null instead of throwing.
      return runCatching { json.decodeFromString<VisionPhotoFacts>(raw) }.getOrNull()
    }

    /**
     * @param imageSHA256 与 [load] 同键的图片 SHA-256；传非空且非空白时同步写入。
     */
    fun save(
      facts: VisionPhotoFacts,
      ref: String,
      modificationEpochSeconds: Long,
      bucket: String,
      imageSHA256: String? = null,
    ) {
      val pk = DEFAULTS_KEY_PREFIX + storageKey(ref, modificationEpochSeconds, bucket)
      val raw = json.encodeToString(VisionPhotoFacts.serializer(), facts)
      val editor = prefs.edit().putString(pk, raw)
      // A null or blank hash leaves any hash already stored under this key unchanged. Only the
      // facts are replaced.
      if (!imageSHA256.isNullOrBlank()) {
        editor.putString(pk + SHA256_SUFFIX, imageSHA256)
      }
      // apply writes to disk in the background, and later reads through the same prefs see the
      // change at once.
      editor.apply()
    }

    fun invalidate(
      ref: String,
      modificationEpochSeconds: Long,
      bucket: String,
    ) {
      val pk = DEFAULTS_KEY_PREFIX + storageKey(ref, modificationEpochSeconds, bucket)
      // The facts and their hash are removed in a single edit.
      prefs.edit().remove(pk).remove(pk + SHA256_SUFFIX).apply()
    }

    /**
     * 与 [load] 同键对应的图片 SHA-256；未写入时返回 `null`。
     */
    fun loadSHA256(
      ref: String,
      modificationEpochSeconds: Long,
      bucket: String,
    ): String? {
      val pk = DEFAULTS_KEY_PREFIX + storageKey(ref, modificationEpochSeconds, bucket)
      return prefs.getString(pk + SHA256_SUFFIX, null)
    }

    /**
     * 前 [limit] 个**无**缓存的 ref（按 [orderedRefs] 顺序）；映射中缺失的时间戳一律按 **0** 处理。
     */
    fun defaultPendingVLRefs(
      orderedRefs: List<String>,
      modificationEpochSecondsByRef: Map<String, Long>,
      bucket: String,
      limit: Int = 5,
    ): Set<String> {
      // A zero or negative limit returns an empty set without reading the prefs.
      if (limit <= 0) {
        return emptySet()
      }
      val out = LinkedHashSet<String>()
      for (ref in orderedRefs) {
        // A ref with no timestamp is checked under time 0, so it only counts as cached if it was
        // saved with time 0.
        val t = modificationEpochSecondsByRef[ref] ?: 0L
        if (hasCache(ref, t, bucket)) {
          continue
        }
        out.add(ref)
        // Cached refs do not count toward the limit. A repeated uncached ref is added once and
        // does not grow the set. For example, with limit 5 the loop stops at the fifth distinct
        // uncached ref.
        if (out.size >= limit) {
          break
        }
      }
      return out
    }

    companion object {
      private const val PREFS_NAME = "sysatra.social.photo_vision_per_ref"
      private const val DEFAULTS_KEY_PREFIX = "social.photoVisionPerRef."
      private const val SHA256_SUFFIX = ".sha256"
    }
  }
