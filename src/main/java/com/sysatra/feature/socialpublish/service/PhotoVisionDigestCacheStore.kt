/*
 * Stores a PhotoBatchCaptionContext per photo batch as JSON in SharedPreferences, with an
 * in-memory map in front. Callers first derive a key with cacheKey from the ordered refs, their
 * modification dates and a bucket, then call load or save with that key and the same bucket. load
 * checks memory first, then decodes from preferences and copies hits into memory. save writes to
 * both places. isVisionCacheHit combines key derivation and load.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 以 SHA-256(版本|bucket|ref|修改时间秒) 为键缓存 PhotoBatchCaptionContext（内存 + SharedPreferences）。
 */
@Singleton
class PhotoVisionDigestCacheStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
    }
    private val memory = mutableMapOf<String, PhotoBatchCaptionContext>()

    fun cacheKey(
        orderedRefs: List<String>,
        modificationDates: Map<String, Long>,
        bucket: String,
    ): String {
        // The hashed text is the fixed tag, the bucket, then one "ref|seconds" line per ref.
        // Reordering refs changes the key, a missing date counts as 0, and changing the tag makes
        // every older entry unreachable.
        val parts = buildList {
            add("v5")
            add(bucket)
            orderedRefs.forEach { ref ->
                add("$ref|${modificationEpochSeconds(modificationDates[ref])}")
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // The result is 64 lowercase hex characters.
        return digest.digest(parts.joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun load(key: String, bucket: String): PhotoBatchCaptionContext? {
        memory[cacheBucketKey(bucket, key)]?.let { return it }
        val raw = prefs.getString("$DEFAULTS_KEY_PREFIX$bucket.$key", null) ?: return null
        // Corrupt or incompatible JSON yields null instead of throwing and is not put in memory.
        // ignoreUnknownKeys lets stored JSON with extra fields still decode.
        val decoded = runCatching { json.decodeFromString<PhotoBatchCaptionContext>(raw) }.getOrNull()
        if (decoded != null) {
            memory[cacheBucketKey(bucket, key)] = decoded
        }
        return decoded
    }

    fun save(context: PhotoBatchCaptionContext, key: String, cacheBucket: String) {
        memory[cacheBucketKey(cacheBucket, key)] = context
        // mutableMapOf keeps insertion order, so the first key is the oldest inserted. Overwriting
        // an existing key keeps its old position. The limit of 200 applies only to memory, not to
        // preferences.
        while (memory.size > 200) {
            memory.remove(memory.keys.firstOrNull() ?: break)
        }
        val raw = json.encodeToString(context)
        // apply() writes to disk in the background, but the memory entry already serves reads.
        prefs.edit().putString("$DEFAULTS_KEY_PREFIX$cacheBucket.$key", raw).apply()
    }

    fun isVisionCacheHit(
        orderedRefs: List<String>,
        assetModificationDatesByRef: Map<String, Long>,
        cacheBucket: String,
    ): Boolean {
        val key = cacheKey(orderedRefs, assetModificationDatesByRef, cacheBucket)
        return load(key, cacheBucket) != null
    }

    private fun cacheBucketKey(bucket: String, key: String) = "$bucket|$key"

    // Values above the threshold are treated as milliseconds, the rest as seconds.
    private fun modificationEpochSeconds(raw: Long?): Int {
        val value = raw ?: 0L
        // 1_700_000_000_000 is above the threshold and becomes 1_700_000_000, while 1_700_000_000
        // is taken as seconds already.
        return if (value > MILLIS_THRESHOLD) {
            (value / MILLIS_PER_SECOND).toInt()
        } else {
            value.toInt()
        }
    }

    companion object {
        private const val PREFS_NAME = "sysatra.social.photo_vision_digest"
        private const val DEFAULTS_KEY_PREFIX = "social.photoVisionDigest."
        private const val MILLIS_PER_SECOND = 1_000L
        private const val MILLIS_THRESHOLD = 1_000_000_000_000L

        /**
         * dateTakenMillis is used only when it is positive, then indexedAt, then 0. This always
         * treats the value as milliseconds, so 1_700_000_000_500 gives 1_700_000_000.
         */
        fun modificationEpochSeconds(record: LocalAssetEntity): Long =
            (record.dateTakenMillis?.takeIf { it > 0L } ?: record.indexedAt ?: 0L) / MILLIS_PER_SECOND
    }
}
