/*
 * Resolves, for each memoir media reference, whether the family's "me" person appears in it, based
 * on face detections and their named person clusters. presenceByRef reads the me-person id and
 * display name from MePersonStore. It loads the faces for each numeric ref, then loads the
 * clusters those faces point to in one batch. Faces whose cluster is unnamed or has a placeholder
 * name are dropped, and the rest are flagged as self or other. Each ref then gets a presence value
 * built from those flags.
 */
package com.sysatra.feature.socialpublish.memoir.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.core.database.getByIdsSafe
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirSelfPresence
import com.sysatra.feature.socialpublish.service.PersonDisplayName
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 回忆录素材「是否含我」信号解析器。
 *
 * 以已命名的人物聚类为基础，过滤占位名，按素材返回 presence 信号。
 * 接受原始 photoId 字符串，结果保留 refs 的顺序。
 */
@Singleton
class MemoirSelfPresenceResolver @Inject constructor(
    private val database: SysaTraDatabase,
    private val mePersonStore: MePersonStore,
) {
    /** 给定 photoIds（顺序即素材顺序），返回同结构的 presence 映射 */
    suspend fun presenceByRef(refs: List<String>, familyId: String?): Map<String, MemoirSelfPresence> {
        if (familyId.isNullOrBlank()) return emptyMap()
        val mePersonId = mePersonStore.mePersonId(familyId)
        val meDisplayName = mePersonStore.meDisplayName(familyId)
        // Either identifier is enough to recognise self; with neither, no ref gets an entry.
        if (mePersonId.isNullOrBlank() && meDisplayName.isNullOrBlank()) return emptyMap()

        // 仅处理能解析为 Long 的 ID（即 mediaId）
        val mediaIds = refs.mapNotNull { it.toLongOrNull() }
        if (mediaIds.isEmpty()) return emptyMap()

        // Faces are fetched with one DAO call per media id and pooled across all refs, so their
        // cluster ids can be looked up in a single batch.
        val faceEntities = mutableListOf<PhotoFaceEntity>()
        mediaIds.forEach { mediaId ->
            faceEntities += database.photoFaceDao().getByMediaId(mediaId)
        }
        val clusterIds = faceEntities.map { it.clusterId }.distinct()
        val clusters = if (clusterIds.isEmpty()) {
            emptyMap()
        } else {
            database.personClusterDao().getByIdsSafe(clusterIds).associateBy { it.clusterId }
        }

        // mediaId -> 出现的已命名人物（过滤占位名）
        val personsPerMedia = faceEntities.groupBy { it.mediaId }.mapValues { (_, faces) ->
            faces.mapNotNull { face ->
                val cluster = clusters[face.clusterId] ?: return@mapNotNull null
                // A face counts only once its cluster carries a real name; blank and placeholder
                // names are skipped.
                val name = cluster.displayName?.trim().orEmpty()
                if (name.isEmpty() || PersonDisplayName.isPlaceholder(name)) return@mapNotNull null
                // Self matches by cluster id or by a case-insensitive name match, so "Mom" matches
                // a stored "mom".
                val isMe = (!mePersonId.isNullOrBlank() && face.clusterId == mePersonId) ||
                    (!meDisplayName.isNullOrBlank() && name.equals(meDisplayName, ignoreCase = true))
                NamedPerson(isSelf = isMe)
            }
        }

        val out = LinkedHashMap<String, MemoirSelfPresence>()
        refs.forEach { ref ->
            val mediaId = ref.toLongOrNull() ?: return@forEach
            // Refs with no named faces get Unknown, including refs whose faces were all filtered
            // out, while non-numeric refs get no entry at all.
            val persons = personsPerMedia[mediaId].orEmpty()
            if (persons.isEmpty()) {
                out[ref] = MemoirSelfPresence.Unknown
                return@forEach
            }
            // A ref showing me and one other named person yields resolve(true, true).
            val hasSelf = persons.any { it.isSelf }
            val hasOthers = persons.any { !it.isSelf }
            out[ref] = MemoirSelfPresence.resolve(hasSelf, hasOthers)
        }
        return out
    }

    private data class NamedPerson(val isSelf: Boolean)
}
