/*
 * Brings local print state in line with the server's print orders. It loads the orders once and
 * builds a fingerprint-to-media-id index from local assets. Then it marks printed media per order,
 * clears marks for cancelled orders, drops order-covered items from the print queue and hands the
 * in-progress set to the printing badge store. The returned counts summarise that run.
 */
package com.sysatra.feature.print

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PrintMarkService
import com.sysatra.core.database.PrintQueueDao
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.PrintingBadgeStore

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

@Singleton
class PrintOrderReconciliationService @Inject constructor(
    private val repository: SysaTraRepository,
    private val database: SysaTraDatabase,
    private val printMarkService: PrintMarkService,
    private val printingBadgeStore: PrintingBadgeStore,
) {
    /**
     * All counts stay zero when errorRes is set, since that only happens when loading orders
     * fails.
     */
    data class Result(
        val orderCount: Int = 0,
        val markedPrinted: Int = 0,
        val clearedMarks: Int = 0,
        val removedFromQueue: Int = 0,
        val printingBadgeCount: Int = 0,
        val errorRes: Int? = null,
    ) {
        val isSuccess: Boolean get() = errorRes == null
    }

    suspend fun reconcile(): Result {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure
        // returns before a single local change is made.
        val orders = try {
            repository.listPrintOrders()
        } catch (e: CancellationException) {
            throw e
        } catch (_: ApiException) {
            return Result(errorRes = R.string.print_error_load_orders_failed)
        } catch (_: Exception) {
            return Result(errorRes = R.string.print_error_load_orders_failed)
        }

        val assetDao: LocalAssetDao = database.localAssetDao()
        val queueDao: PrintQueueDao = database.printQueueDao()
        // Built once and shared by the three order-to-media lookups below, so they all resolve
        // fingerprints the same way.
        val fingerprintToMediaId = PrintOrderReconciliationLogic.fingerprintToMediaIdIndex(
            assetDao.getFingerprintIndex(),
        )

        val printedByOrder = PrintOrderReconciliationLogic.printedStageMediaIdsByOrder(
            orders,
            fingerprintToMediaId,
        )
        var markedPrinted = 0
        // Adds up whatever count each markPrintedForOrder call returns.
        printedByOrder.forEach { (orderNo, mediaIds) ->
            markedPrinted += printMarkService.markPrintedForOrder(
                orderId = orderNo,
                mediaIds = mediaIds,
            )
        }

        val cancelledOrderIds = PrintOrderReconciliationLogic.cancelledOrderIds(orders)
        var clearedMarks = 0
        cancelledOrderIds.forEach { orderNo ->
            clearedMarks += printMarkService.clearPrintMarkForOrder(orderNo)
        }

        // Queued items already covered by an order are dropped from the print queue.
        val coveredMediaIds = PrintOrderReconciliationLogic.orderCoveredMediaIds(
            orders,
            fingerprintToMediaId,
        )
        // For example, covered {1,2,3} and queued {2,3,4} give toRemove [2,3] and removedFromQueue
        // 2. When nothing overlaps, deleteBatch is skipped.
        val queuedIds = queueDao.getAllMediaIds().toSet()
        val toRemove = coveredMediaIds.intersect(queuedIds).toList()
        if (toRemove.isNotEmpty()) {
            queueDao.deleteBatch(toRemove)
        }
        val removedFromQueue = toRemove.size

        val orderPrintingMediaIds = PrintOrderReconciliationLogic.inProgressPrintingMediaIds(
            orders,
            fingerprintToMediaId,
        )
        // On each successful run the store gets the whole computed set, even an empty one.
        printingBadgeStore.setMediaIds(orderPrintingMediaIds)

        return Result(
            orderCount = orders.size,
            markedPrinted = markedPrinted,
            clearedMarks = clearedMarks,
            removedFromQueue = removedFromQueue,
            printingBadgeCount = orderPrintingMediaIds.size,
        )
    }
}
