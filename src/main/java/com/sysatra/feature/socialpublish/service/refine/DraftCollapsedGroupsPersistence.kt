package com.sysatra.feature.socialpublish.service.refine

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 审图草稿折叠组的序列化/反序列化，以及按当前池 ref 归约的辅助函数。
 *
 * 持久化的是 [SimilarPhotoGrouper.Group] 的"组身份"（[PersistedCollapsedGroup]：kept + folded ref），
 * **不持久化任何图片 bytes**。
 */
object DraftCollapsedGroupsPersistence {

    /**
     * Extra keys in the stored JSON are skipped instead of making the whole decode fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 序列化一组折叠组身份为 JSON 字符串。
     *
     * 空列表写 null（与"无折叠"无差别），避免写入 "[]"。
     *
     * @return 若 [groups] 为空或序列化失败返 null；否则 JSON 字符串
     */
    fun encode(groups: List<SimilarPhotoGrouper.Group>): String? {
        if (groups.isEmpty()) return null
        val persisted = groups.map { PersistedCollapsedGroup(it.keptRef, it.foldedRefs) }
        // A serialization failure yields null, the same value as "no folds", so a failed encode
        // never throws.
        return runCatching {
            json.encodeToString(ListSerializer(PersistedCollapsedGroup.serializer()), persisted)
        }.getOrElse { null }
    }

    /**
     * 解析 JSON 字符串回一组折叠组身份。
     *
     * 不抛——损坏 / 残缺字段一律返空列表（≡ "无折叠"）。
     *
     * @param raw 持久化的 JSON 串；null/blank 直接返空
     */
    fun decode(raw: String?): List<SimilarPhotoGrouper.Group> {
        if (raw.isNullOrBlank()) return emptyList()
        val persisted = runCatching {
            // Malformed JSON or missing required fields land in getOrNull, and the draft opens
            // with no folds.
            json.decodeFromString(ListSerializer(PersistedCollapsedGroup.serializer()), raw)
        }.getOrNull() ?: return emptyList()
        return persisted.map { SimilarPhotoGrouper.Group(it.keptRef, it.foldedRefs) }
    }

    /**
     * 把持久化折叠态按当前池 ref 集合 [orderedRefs] 归约回有效 [SimilarPhotoGrouper.Group] 列表。
     *
     * 归约规则：
     * - 组内某 ref 不在当前池 → 从该组剔除。
     * - 剔除后该组只剩 < 2 张 → 整组丢弃。
     * - kept 被剔除但组内还有其它 ref：把首个剩余 ref 提拔为新 kept，其余作为 folded。
     *
     * @param raw [encode] 产出的持久化 JSON
     * @param orderedRefs 当前池的 ref 列表
     * @return 归约后的组列表（每组 ≥ 2 张）与"是否与持久化内容有出入"标记
     */
    fun restored(raw: String?, orderedRefs: List<String>): Pair<List<SimilarPhotoGrouper.Group>, Boolean> {
        val poolSet = orderedRefs.toSet()
        val persisted = decode(raw)
        // Nothing persisted means nothing to reconcile, so this is reported as unchanged.
        if (persisted.isEmpty()) return emptyList<SimilarPhotoGrouper.Group>() to false

        var changed = false
        val kept = persisted.mapNotNull { group ->
            val refs = listOf(group.keptRef) + group.foldedRefs
            val present = refs.filter { it in poolSet }
            if (present.size != group.allRefs.size) changed = true
            // A group needs at least two present refs to mean anything, so one survivor is dropped
            // and it stays a normal pool item.
            if (present.size < 2) {
                if (present.isNotEmpty()) changed = true
                return@mapNotNull null
            }
            // The promoted kept follows the group's own order, not the pool order. Kept "a" with
            // folded ["b","c"] and "a" gone becomes kept "b" with folded ["c"].
            val newKept = if (group.keptRef in present) group.keptRef else present.first()
            val newFolded = present.filter { it != newKept }
            SimilarPhotoGrouper.Group(newKept, newFolded)
        }
        // A dropped group also counts as a change, even when no flag was set for it.
        return kept to (kept.size != persisted.size || changed)
    }
}
