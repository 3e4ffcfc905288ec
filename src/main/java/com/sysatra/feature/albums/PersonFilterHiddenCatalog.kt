/*
 * Computes which person names count as fully hidden, then uses that set, together with hidden
 * cluster IDs, to decide which server tags, local clusters and filter options stay visible.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.model.PersonFilterName

/**
 * 人物筛选 chip / 服务端标签过滤：排除名下所有簇均已隐藏（fully-hidden）的人物名字。
 */
object PersonFilterHiddenCatalog {

    /** 名下所有 cluster 均已隐藏的标准化名字。 */
    fun fullyHiddenNormalizedNames(
        clusters: List<Cluster>,
    ): Set<String> {
        // Clusters without an effective name are dropped, and the rest are grouped by normalized
        // name. A name is marked only if every cluster in its group is hidden. For example, two
        // clusters named "Ann" with one hidden give false, so "Ann" is not returned.
        val stats = clusters
            .mapNotNull { cluster ->
                PersonDisplayName.effective(cluster.displayName)
                    ?.let { raw -> PersonFilterName.normalize(raw) to cluster }
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .mapValues { (_, list) -> list.all { it.isHidden } }
        return stats.filterValues { allHidden -> allHidden }.keys
    }

    /** 服务端标签是否保留：空标签保留，fully-hidden 名字剔除。 */
    fun shouldKeepServerTag(
        displayName: String,
        fullyHiddenNames: Set<String>,
    ): Boolean {
        val tag = displayName.trim()
        // A blank tag has no name to match, so it is always kept.
        if (tag.isEmpty()) return true
        return !fullyHiddenNames.contains(PersonFilterName.normalize(tag))
    }

    fun shouldKeepLocalCluster(isHidden: Boolean): Boolean = !isHidden

    /** 过滤人物选项：按隐藏簇 ID 与 fully-hidden 名字排除；无 personId 的选项保留。 */
    fun filterOptions(
        options: List<AlbumPersonFilterOption>,
        hiddenClusterIds: Set<String>,
        fullyHiddenNames: Set<String>,
    ): List<AlbumPersonFilterOption> = options.filter { option ->
        val pid = option.personId ?: return@filter true
        // A hidden cluster ID is excluded even when its name still has visible clusters.
        if (hiddenClusterIds.contains(pid)) return@filter false
        // Blank labels skip the name check and fall through to true.
        if (option.label.isNotBlank() && fullyHiddenNames.contains(PersonFilterName.normalize(option.label))) {
            return@filter false
        }
        true
    }

    data class Cluster(
        val clusterId: String,
        val displayName: String?,
        val isHidden: Boolean,
    )
}
