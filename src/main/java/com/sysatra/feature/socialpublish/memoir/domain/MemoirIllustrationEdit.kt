/*
 * Computes the outcome of editing a memoir's illustration list. make normalizes the new refs and
 * picks a cap via resolvedCap that never drops below the current one. It then truncates to that
 * cap and compares the result with the current refs as sets to count additions and removals.
 * currentCap and inferredCap supply the current cap from a persisted value, or else from photo
 * count and length preset, all against the tier table in MemoirGenerationSpec.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 配图编辑结果：归一新配图顺序 → 按照片数选档位 cap（不低于当前 cap），并统计增删与是否仅重排。
 */
data class MemoirIllustrationEdit(
    val orderedRefs: List<String>,
    val cap: Int,
    val addedCount: Int,
    val removedCount: Int,
    val isReorderOnly: Boolean,
) {
    /** 有任何变化（增、删或仅重排）即需重新生成。 */
    val requiresRegenerate: Boolean
        get() = addedCount > 0 || removedCount > 0 || isReorderOnly

    val hasChanges: Boolean get() = requiresRegenerate

    companion object {
        /**
         * @param currentRefs 当前使用的图片 refs（做比对基线）
         * @param newRefs 新的配图排序（允许含空值与重复）
         * @param currentCap 当前 cap
         */
        fun make(
            currentRefs: List<String>,
            newRefs: List<String>,
            currentCap: Int,
        ): MemoirIllustrationEdit {
            val ordered = normalize(newRefs)
            val newCap = resolvedCap(ordered.size, currentCap)
            // Truncation only takes effect when the count exceeds every tier and the current cap,
            // since otherwise newCap is at least ordered.size.
            val orderedCapped = ordered.take(newCap)
            val currentSet = currentRefs.toSet()
            val orderedSet = orderedCapped.toSet()
            return MemoirIllustrationEdit(
                orderedRefs = orderedCapped,
                cap = newCap,
                addedCount = (orderedSet - currentSet).size,
                removedCount = (currentSet - orderedSet).size,
                isReorderOnly = orderedSet == currentSet && orderedCapped != currentRefs,
            )
        }

        /** 去空去重（保序）。 */
        fun normalize(refs: List<String>): List<String> {
            val seen = mutableSetOf<String>()
            return refs.filter { it.isNotEmpty() && seen.add(it) }
        }

        /**
         * 档位选择 = max(按照片数落档, 当前 cap)。
         *
         * 落档取 [MemoirGenerationSpec.PHOTO_TIER_CAPS] 中首个 ≥ count 的值；都不够则取末档；
         * 档位表为空时取 count 本身。
         */
        fun resolvedCap(count: Int, currentCap: Int): Int {
            val tiered =
                MemoirGenerationSpec.PHOTO_TIER_CAPS.firstOrNull { it >= count }
                    ?: MemoirGenerationSpec.PHOTO_TIER_CAPS.lastOrNull()
                    ?: count
            return maxOf(tiered, currentCap)
        }

        /**
         * 当前 cap：持久化的 cap 属于合法档位时直接使用，否则按照片数与篇幅预设推断。
         */
        fun currentCap(photoCount: Int, lengthPreset: String, persistedCap: Int?): Int {
            // A persisted cap that is not one of the tier values is ignored, and the cap is
            // inferred instead.
            if (persistedCap != null && persistedCap in MemoirGenerationSpec.PHOTO_TIER_CAPS) {
                return persistedCap
            }
            return inferredCap(photoCount, lengthPreset)
        }

        /**
         * 无可用持久化 cap 时的推断：按照片数落档，并与篇幅预设在 [MemoirGenerationSpec.LENGTH_PRESETS]
         * 中同下标的档位取大。
         */
        private fun inferredCap(photoCount: Int, lengthPreset: String): Int {
            var cap = resolvedCap(photoCount, 0)
            val preset = lengthPreset.toIntOrNull()
            if (preset != null) {
                val index = MemoirGenerationSpec.LENGTH_PRESETS.indexOf(preset)
                // A non-numeric preset, or one absent from LENGTH_PRESETS, or one whose index lies
                // past the tier table, leaves the photo-count tier unchanged.
                if (index >= 0 && index < MemoirGenerationSpec.PHOTO_TIER_CAPS.size) {
                    cap = maxOf(cap, MemoirGenerationSpec.PHOTO_TIER_CAPS[index])
                }
            }
            return cap
        }
    }
}
