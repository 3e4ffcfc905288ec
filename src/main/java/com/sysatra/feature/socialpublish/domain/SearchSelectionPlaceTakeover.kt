package com.sysatra.feature.socialpublish.domain

/**
 * 选中照片多地点接管的纯集合计算。
 */
object SearchSelectionPlaceTakeover {

    data class Decision(
        /** 需要摘掉的地点（当前绑着 且 非本次目标 且 未保留）。 */
        val placeIdsToRemove: List<String>,
        /** 现有地点中没有任何一个属于保留集或目标 → 需绑定目标地点。 */
        val needsBind: Boolean,
    ) {
        /** 有摘除或需绑定时为 true。 */
        val changed: Boolean get() = placeIdsToRemove.isNotEmpty() || needsBind
    }

    /**
     * @param existingPlaceIds 选中照片当前绑着的地点
     * @param keepingPlaceIds  本次仍保留的旧地点 → 不摘除
     * @param targetPlaceId    本次设定/选中的目标地点
     */
    fun decide(
        existingPlaceIds: Collection<String>,
        keepingPlaceIds: Set<String>,
        targetPlaceId: String,
    ): Decision {
        val existing = existingPlaceIds.distinct()
        // The target is always kept, so it is never removed even when absent from keepingPlaceIds.
        val kept = keepingPlaceIds + targetPlaceId
        val toRemove = existing.filter { it !in kept }
        // With existing [a, b], keeping {} and target c, the result removes [a, b] and needsBind
        // is true. Existing [c] changes nothing.
        return Decision(
            placeIdsToRemove = toRemove,
            needsBind = existing.none { it in kept },
        )
    }
}
