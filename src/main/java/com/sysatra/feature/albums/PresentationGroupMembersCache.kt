/*
 * Keeps fetched presentation-group member lists in a concurrent map keyed by album and group, so
 * one group ID in two albums never collides. Get, put and evict skip blank album IDs and
 * non-positive group IDs.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 展示组成员缓存，键含 [albumId]，不同相册下的同一分组互不影响。
 */
@Singleton
class PresentationGroupMembersCache @Inject constructor() {
  private val byKey = ConcurrentHashMap<String, List<AlbumPhotoDto>>()

  fun get(
    albumId: String,
    groupId: Long,
  ): List<AlbumPhotoDto>? {
    if (albumId.isBlank() || groupId <= 0L) return null
    return byKey[key(albumId, groupId)]
  }

  fun put(
    albumId: String,
    groupId: Long,
    members: List<AlbumPhotoDto>,
  ) {
    if (albumId.isBlank() || groupId <= 0L) return
    // Stores a copy, so later changes to the caller's list don't reach the cache.
    byKey[key(albumId, groupId)] = members.toList()
  }

  fun evict(
    albumId: String,
    groupId: Long,
  ) {
    if (albumId.isBlank() || groupId <= 0L) return
    byKey.remove(key(albumId, groupId))
  }

  /** 清空某相册下全部组键。 */
  fun evictAlbum(albumId: String) {
    if (albumId.isBlank()) return
    val prefix = "$albumId|"
    // The trailing separator stops album "a1" from also clearing keys of album "a10".
    byKey.keys.filter { it.startsWith(prefix) }.forEach { byKey.remove(it) }
  }

  /** 全部清空，不按相册区分。 */
  fun clear() {
    byKey.clear()
  }

  private fun key(
    albumId: String,
    groupId: Long,
  ): String = "$albumId|$groupId"
}
