/*
 * Maps server print orders to local media ids through fingerprint ids, using only in-memory data.
 * Callers first build a fingerprint-to-mediaId map from index rows or entities. They then pass
 * that map with the orders to the query functions. Each query classifies an order with
 * PrintOrderStage.fromServerStatus and gathers the media ids for matching stages, dropping
 * fingerprints that have no local match.
 */
package com.sysatra.feature.print

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.LocalAssetFingerprintIndex
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.PrintOrderStage

/**
 * 冲印订单与本地资产的纯映射逻辑。
 */
object PrintOrderReconciliationLogic {
    /**
     * Rows with a null serverFingerprintId are skipped. When two rows share a fingerprint, toMap
     * keeps the later one: rows (1,"a") and (2,"a") give "a" to 2.
     */
    fun fingerprintToMediaIdIndex(entries: List<LocalAssetFingerprintIndex>): Map<String, Long> =
        entries.mapNotNull { e -> e.serverFingerprintId?.let { it to e.mediaId } }.toMap()

    /**
     * Projects each entity onto an index row so both sources go through one mapping path.
     */
    fun fingerprintToMediaIdIndexFromEntities(entities: List<LocalAssetEntity>): Map<String, Long> =
        fingerprintToMediaIdIndex(
            entities.map { LocalAssetFingerprintIndex(it.mediaId, it.serverFingerprintId) },
        )

    /** 处于冲印阶段的订单涉及的 mediaId */
    fun inProgressPrintingMediaIds(
        orders: List<PrintOrderDto>,
        fingerprintToMediaId: Map<String, Long>,
    ): Set<Long> {
        val set = mutableSetOf<Long>()
        for (order in orders) {
            val stage = PrintOrderStage.fromServerStatus(order.status)
            // Statuses that fromServerStatus cannot map return null and are skipped rather than
            // failing.
            if (stage == null || !stage.isPrintingStage) continue
            // Because the result is a set, a media id shared by several printing orders appears
            // once.
            order.fingerprintIds.forEach { fp -> fingerprintToMediaId[fp]?.let { set.add(it) } }
        }
        return set
    }

    /** 「照片已制作完成」订单 -> 本地 mediaId 列表 */
    fun printedStageMediaIdsByOrder(
        orders: List<PrintOrderDto>,
        fingerprintToMediaId: Map<String, Long>,
    ): Map<String, List<Long>> {
        val result = mutableMapOf<String, List<Long>>()
        for (order in orders) {
            val stage = PrintOrderStage.fromServerStatus(order.status)
            if (stage == null || !stage.isPrintedStage) continue
            // Unmatched fingerprints are dropped. The remaining ids keep the order of
            // fingerprintIds, and repeats are kept.
            val ids = order.fingerprintIds.mapNotNull { fp -> fingerprintToMediaId[fp] }
            // Orders with no locally matched photo get no entry, so every list in the result is
            // non-empty.
            if (ids.isNotEmpty()) result[order.id] = ids
        }
        return result
    }

    /** 进行中或已完成订单覆盖的本地 mediaId */
    fun orderCoveredMediaIds(
        orders: List<PrintOrderDto>,
        fingerprintToMediaId: Map<String, Long>,
    ): Set<Long> {
        val set = mutableSetOf<Long>()
        for (order in orders) {
            val stage = PrintOrderStage.fromServerStatus(order.status) ?: continue
            // Completed orders count alongside every stage whose isInProgress is true.
            val active = stage.isInProgress || stage == PrintOrderStage.Completed
            if (!active) continue
            order.fingerprintIds.forEach { fp -> fingerprintToMediaId[fp]?.let { set.add(it) } }
        }
        return set
    }

    /**
     * Only the status is checked, and the result keeps the input order of the orders.
     */
    fun cancelledOrderIds(orders: List<PrintOrderDto>): List<String> =
        orders.mapNotNull { o ->
            if (PrintOrderStage.fromServerStatus(o.status) == PrintOrderStage.Cancelled) o.id else null
        }
}
