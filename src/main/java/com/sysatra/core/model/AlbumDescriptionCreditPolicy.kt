package com.sysatra.core.model

/** 预计消耗点数固定为 1；余额不少于 [estimatedCostPoints] 时 [hasEnoughCredits] 才返回 true。 */
object AlbumDescriptionCreditPolicy {
    fun estimatedCostPoints(): Int = 1

    /**
     * A balance of exactly 1 passes; zero or negative fails.
     */
    fun hasEnoughCredits(remaining: Int): Boolean = remaining >= estimatedCostPoints()
}
