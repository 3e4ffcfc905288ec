package com.sysatra.feature.wishlist.domain

/**
 * 逐图「已绑地点 / 已拒绝」订正快照。
 */
internal data class WishlistPhotoSignals(
    /** poiKey ↔ 该点已绑的 stillId 集合 */
    val linksByPoi: Map<String, Set<String>> = emptyMap(),
    /** poiKey ↔ 明确不是该点的 stillId 集合 */
    val rejectedByPoi: Map<String, Set<String>> = emptyMap()
) {
    /** 全部已绑 stillId */
    val boundStillIds: Set<String> = linksByPoi.values.flatten().toSet()

    /** 该 poiKey 是否已有绑定的剧照 */
    fun isBound(poiKey: String): Boolean = poiKey.isNotBlank() && linksByPoi[poiKey].orEmpty().isNotEmpty()

    /**
     * 去掉已绑到给定 poiKey 集合之外地点的剧照；绑到这些 poiKey 上的剧照保留。
     */
    fun freeStills(stills: List<WishlistGpsStill>, cityPoiKeys: Set<String>): List<WishlistGpsStill> {
        // Nothing bound means nothing to remove.
        if (boundStillIds.isEmpty()) return stills
        // A still bound both to a city poiKey and to one elsewhere is kept. For example, s bound
        // to A and B with cityPoiKeys {A} stays.
        val servable = cityPoiKeys.flatMap { linksByPoi[it].orEmpty() }.toSet()
        // Unbound stills always pass; only those bound solely outside cityPoiKeys are dropped.
        return stills.filterNot { it.id in boundStillIds && it.id !in servable }
    }

    /** 该 poiKey 的拒绝集合 */
    fun rejected(poiKey: String): Set<String> = rejectedByPoi[poiKey].orEmpty()

    companion object {
        // Shared default with no links and no rejects.
        val Empty = WishlistPhotoSignals()

        /**
         * 由 (poiKey, stillId) 对构建；绑定只保留可见的剧照，拒绝全部保留。
         */
        fun of(
            links: List<Pair<String, String>>,
            rejects: List<Pair<String, String>>,
            visibleStillIds: Set<String>
        ): WishlistPhotoSignals = WishlistPhotoSignals(
            linksByPoi = links.filter { (_, still) -> still in visibleStillIds }
                .groupBy({ (poi, _) -> poi }, { (_, still) -> still })
                .mapValues { it.value.toSet() },
            rejectedByPoi = rejects.groupBy({ (poi, _) -> poi }, { (_, still) -> still })
                .mapValues { it.value.toSet() }
        )
    }
}
