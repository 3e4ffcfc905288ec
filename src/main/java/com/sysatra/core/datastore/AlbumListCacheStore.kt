/*
 * Caches album lists and cover maps as JSON strings in one Preferences DataStore, with a separate
 * key per bucket for each kind. Each call takes a single snapshot of the store with first() and
 * then decodes or checks one key. A null or blank bucket turns every per-bucket call into a no-op:
 * loads return empty, hasCache returns false and saves write nothing. When a stored value fails to
 * decode, load and loadCovers delete that key and return empty, while loadAll only skips it.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.AlbumDto
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 按 bucket 缓存相册列表及封面映射；无法解析的缓存条目会被删除。 */
@Singleton
class AlbumListCacheStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    /**
     * Ignoring unknown keys lets JSON that holds fields AlbumDto does not declare still decode,
     * instead of failing and being deleted by load.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(AlbumDto.serializer())
    private val coverSerializer = MapSerializer(String.serializer(), String.serializer())

    suspend fun load(cacheBucket: String?): List<AlbumDto> {
        if (cacheBucket.isNullOrBlank()) return emptyList()
        val prefs = context.albumListCacheDataStore.data.first()
        val raw = prefs[key(cacheBucket)] ?: return emptyList()
        return runCatching { json.decodeFromString(listSerializer, raw) }.getOrElse {
            // Removing the bad entry means later calls return empty without decoding again, and
            // hasCache then reports false.
            context.albumListCacheDataStore.edit { it.remove(key(cacheBucket)) }
            emptyList()
        }
    }

    suspend fun hasCache(cacheBucket: String?): Boolean {
        if (cacheBucket.isNullOrBlank()) return false
        val prefs = context.albumListCacheDataStore.data.first()
        // Only checks that the key exists, not that its JSON decodes, so this can be true while
        // load returns empty.
        return prefs.contains(key(cacheBucket))
    }

    /** 合并所有 bucket 的相册列表缓存，跳过无法解析的条目。 */
    suspend fun loadAll(): List<AlbumDto> {
        val prefs = context.albumListCacheDataStore.data.first()
        val out = mutableListOf<AlbumDto>()
        prefs.asMap().forEach { (k, v) ->
            if (!k.name.startsWith(LIST_KEY_PREFIX)) return@forEach
            val raw = v as? String ?: return@forEach
            // A bad entry is skipped but kept in the store, and albums repeated across buckets are
            // all kept.
            out += runCatching { json.decodeFromString(listSerializer, raw) }.getOrDefault(emptyList())
        }
        return out
    }

    suspend fun save(cacheBucket: String?, albums: List<AlbumDto>) {
        if (cacheBucket.isNullOrBlank()) return
        val raw = json.encodeToString(listSerializer, albums)
        // Replaces the bucket's previous list; an empty list is stored as "[]", so hasCache
        // becomes true.
        context.albumListCacheDataStore.edit { it[key(cacheBucket)] = raw }
    }

    suspend fun loadCovers(cacheBucket: String?): Map<String, String> {
        if (cacheBucket.isNullOrBlank()) return emptyMap()
        val prefs = context.albumListCacheDataStore.data.first()
        val raw = prefs[coverKey(cacheBucket)] ?: return emptyMap()
        return runCatching { json.decodeFromString(coverSerializer, raw) }.getOrElse {
            context.albumListCacheDataStore.edit { it.remove(coverKey(cacheBucket)) }
            emptyMap()
        }
    }

    suspend fun saveCovers(cacheBucket: String?, covers: Map<String, String>) {
        if (cacheBucket.isNullOrBlank()) return
        val raw = json.encodeToString(coverSerializer, covers)
        context.albumListCacheDataStore.edit { it[coverKey(cacheBucket)] = raw }
    }

    private fun key(cacheBucket: String) = stringPreferencesKey("$LIST_KEY_PREFIX$cacheBucket")
    private fun coverKey(cacheBucket: String) = stringPreferencesKey("album_list_covers_v1_$cacheBucket")

    private companion object {
        const val LIST_KEY_PREFIX = "album_list_v1_"
    }
}
