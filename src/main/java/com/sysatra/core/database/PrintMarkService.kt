/*
 * Each public method loads asset rows through the DAO, copies them with new print fields, and
 * writes the changed rows back in one upsertAll call. Each method returns the number of rows
 * written. Order marking skips assets already marked for that same order. Manual-scan marking
 * overwrites any existing mark and drops the order id. Clearing finds rows by order id and nulls
 * all three print fields.
 */
package com.sysatra.core.database

import com.sysatra.core.model.PrintSource
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Writes print metadata (printed time, order id and print source) on
 * local assets, and clears it again for an order.
 */
@Singleton
class PrintMarkService @Inject constructor(
    database: SysaTraDatabase
) {
    private val assetDao = database.localAssetDao()

    suspend fun markPrintedForOrder(
        mediaIds: List<Long>,
        orderId: String
    ): Int {
        // Empty input returns 0 before the clock or DAO is touched.
        if (mediaIds.isEmpty()) return 0
        // Every asset changed in this call shares this one timestamp.
        val ms = System.currentTimeMillis()
        val updated = mediaIds.mapNotNull { mediaId ->
            val asset = assetDao.getById(mediaId) ?: return@mapNotNull null
            // An asset already marked for this order is left unchanged, so repeating the call for
            // the same order returns 0. An asset marked for a different order is overwritten.
            if (asset.printedAtMillis != null &&
                asset.printOrderId == orderId
            ) {
                return@mapNotNull null
            }
            asset.copy(
                printedAtMillis = ms,
                printOrderId = orderId,
                printSourceRaw = PrintSource.AppOrder.rawValue
            )
        }
        // Skips the write entirely when every id was missing or already marked.
        if (updated.isEmpty()) return 0
        assetDao.upsertAll(updated)
        return updated.size
    }

    suspend fun markPrintedFromManualScan(
        mediaIds: List<Long>,
        sessionId: String = UUID.randomUUID().toString()
    ): Int {
        if (mediaIds.isEmpty()) return 0
        val ms = System.currentTimeMillis()
        val updated = mediaIds.mapNotNull { mediaId ->
            val asset = assetDao.getById(mediaId) ?: return@mapNotNull null
            asset.copy(
                printedAtMillis = ms,
                printOrderId = null,
                printSourceRaw = PrintSource.ManualScan.rawValue
            )
        }
        if (updated.isEmpty()) return 0
        assetDao.upsertAll(updated)
        return updated.size
    }

    suspend fun clearPrintMarkForOrder(orderId: String): Int {
        // Only rows tied to this order are cleared; manual-scan marks have no order id and are
        // never touched here.
        val rows = assetDao.getByPrintOrderId(orderId)
        if (rows.isEmpty()) return 0
        val cleared = rows.map { asset ->
            asset.copy(
                printedAtMillis = null,
                printOrderId = null,
                printSourceRaw = null
            )
        }
        assetDao.upsertAll(cleared)
        return cleared.size
    }
}
