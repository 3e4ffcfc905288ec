/*
 * Runs the Print tab against the app's own database, stores and PrintViewModel. Photos reach the
 * print queue through the share outbox: ShareOutboxWriter writes the entries, and the app's
 * shareOutboxConsumer, taken from AppEntryPoint, reads them. withPrintTab then launches
 * MainActivity and hands its PrintViewModel to the test body. Mock orders live in
 * PrintMockOrderStore, and a fresh instance loads them again, so the tests read it directly to
 * check what the view model saved. The session is cleared before each test and the main looper
 * drained after.
 */
package com.sysatra.feature.print

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintSizeOption
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import com.sysatra.share.ShareOutboxWriter
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Print tab through the app's own PrintViewModel, database and stores (no print orders on the stand-in). */
@RunWith(RobolectricTestRunner::class)
class PrintAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each asset is marked indexed and has dateTakenMillis equal to its id; the server fingerprint
     * is optional.
     */
    private fun asset(id: Long, fingerprint: String? = null) = LocalAssetEntity(
        mediaId = id, uri = "content://media/external/images/media/$id", dateTakenMillis = id,
        indexedAt = 1, serverFingerprintId = fingerprint,
    )

    /**
     * Nobody is signed in, so loading server orders fails, as the tests below expect.
     */
    @Before
    fun signedOut() = runBlocking { AuthTokenStore(context).clearSession() }

    /**
     * Runs the tasks still queued on the main looper when each test ends.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * use closes the scenario once the block returns, even when the block throws.
     */
    private fun withPrintTab(block: (PrintViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: PrintViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[PrintViewModel::class.java] }
            block(vm)
        }

    @Test
    fun sharedPhotosAreQueuedPaidForByMockOrderAndTheOrderCanBeCancelled() {
        val database = DatabaseModule.provideDatabase(context)
        // Only 501 has a server fingerprint.
        runBlocking { database.localAssetDao().upsertAll(listOf(asset(501, "fp-501"), asset(502))) }
        // Two print-queue entries and one caption entry, for photo 503, which is not in the
        // database.
        ShareOutboxWriter().apply {
            writePrintQueueOutbox(context, "content://media/external/images/media/501")
            writePrintQueueOutbox(context, "content://media/external/images/media/502")
            writeCaptionOutbox(context, "content://media/external/images/media/503")
        }
        val consumer = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).shareOutboxConsumer()
        // Only the two print entries count, so the caption entry does not add to printCount.
        assertEquals(2, runBlocking { consumer.consume() }.printCount)

        withPrintTab { vm ->
            val batch = awaitOnMain(vm.uiState, "a pending batch") { it.pendingBatches.singleOrNull() }
            assertEquals(setOf(501L, 502L), batch.mediaIds.toSet())
            // Not signed in: the order lists fail, the local queue still shows.
            assertEquals(R.string.print_error_load_orders_failed, vm.uiState.value.errorMessageRes)

            vm.openOrderSheet(batch)
            // Choosing a size and address moves to the payment sheet.
            vm.proceedToPayment(PrintSizeOption.FiveBySeven, MockShippingAddress.default())
            assertEquals(PrintSheet.Payment, vm.uiState.value.activeSheet)
            // 502 has no server fingerprint, so the payload carries only fp-501 while the batch
            // still holds both photos.
            assertEquals(listOf("fp-501"), vm.uiState.value.paymentPayload?.fingerprintIds)

            vm.startMockPayment()
            // Waits for an order and for the Placed sheet together.
            val placed = awaitOnMain(vm.uiState, "placed order") { s -> s.placedOrder?.takeIf { s.activeSheet == PrintSheet.Placed } }
            assertEquals(PrintOrderStage.Paid.serverStatus, placed.status)
            // Paying empties the pending queue.
            awaitOnMain(vm.uiState, "emptied queue") { s -> true.takeIf { !s.isLoading && s.pendingBatches.isEmpty() } }
            // The placed mock order is listed in progress, though the server's lists failed to load.
            assertEquals(listOf(placed.id), vm.uiState.value.inProgressOrders.map { it.id })
            // The print queue table itself is empty as well.
            assertEquals(emptyList<Long>(), runBlocking { database.printQueueDao().getAllMediaIds() })
            val history = awaitOnMain(vm.orderHistoryGroups, "order history") { g -> g.flatMap { it.orders }.takeIf { it.isNotEmpty() } }
            assertEquals(placed.id, history.first().id)
            // The in-app message title names batch 1 and its 2 photos.
            assertTrue(runBlocking { InAppMessageStore(context).allMessages() }.any { it.title.contains("批次 1 · 2 张") })

            vm.viewPlacedOrderProgress()
            assertEquals(PrintSheet.Detail, vm.uiState.value.activeSheet)
            // Cancelling starts from the detail sheet that viewPlacedOrderProgress opened.
            vm.cancelDetailOrder()
            awaitOnMain(vm.uiState, "cancel finished") { s -> true.takeIf { !s.isCancellingOrder && !s.isLoading } }
            // The cancelled order's photos are back in the print queue.
            assertEquals(setOf(501L, 502L), runBlocking { database.printQueueDao().getAllMediaIds() }.toSet())
            // A new store reloads the saved orders, which shows that the cancelled status was
            // stored.
            val stored = PrintMockOrderStore(context).run { runBlocking { load() }; orders.value.first { it.id == placed.id } }
            assertEquals(PrintOrderStage.Cancelled.serverStatus, stored.status)
        }
        database.close()
    }

    @Test
    fun aMockOrderKeepsItsTitleWhenLoadedAgainAfterARestart() = runBlocking {
        // The order is created on one store instance and read back on another.
        val placed = PrintMockOrderStore(context).createPaymentPendingOrder(
            listOf(701L), emptyList(), PrintSizeOption.FiveBySeven, title = "批次 2 · 1 张",
        )
        val reloaded = PrintMockOrderStore(context).apply { load() }
        assertEquals("批次 2 · 1 张", reloaded.titlesByOrder.value[placed.id])
    }

    @Test
    fun aMockOrderPlacedBeforeARestartIsStillListedInProgress() {
        // The order is written before MainActivity starts; the tab must list it even though the
        // server's lists fail to load.
        val placed = runBlocking {
            PrintMockOrderStore(context).createPaymentPendingOrder(listOf(701L), emptyList(), PrintSizeOption.FiveBySeven)
        }
        withPrintTab { vm ->
            val listed = awaitOnMain(vm.uiState, "listed order") { s -> s.inProgressOrders.takeIf { it.isNotEmpty() } }
            assertEquals(listOf(placed.id), listed.map { it.id })
        }
    }

    @Test
    fun photosMarkedAsPrintedElsewhereAreListedApartFromAppPrints() {
        val database = DatabaseModule.provideDatabase(context)
        // Two assets with no fingerprints and no print history.
        runBlocking { database.localAssetDao().upsertAll(listOf(asset(601), asset(602))) }

        withPrintTab { vm ->
            awaitOnMain(vm.uiState, "first load") { s -> true.takeIf { !s.isLoading } }
            vm.openExternalPrintMarkSheet()
            val candidates = awaitOnMain(vm.uiState, "mark candidates") { s -> s.externalPrintMarkCandidates.takeIf { s.showExternalPrintMarkSheet } }
            // The order 602, 601 runs from high id to low, which here is also newest date first.
            assertEquals(listOf(602L, 601L), candidates.map { it.mediaId })

            vm.markExternalPrint(listOf(602L))
            val external = awaitOnMain(vm.uiState, "external print") { s -> s.externalPrints.takeIf { it.isNotEmpty() } }
            assertEquals(listOf(602L), external.map { it.mediaId })
            // Marking closes the sheet.
            assertFalse(vm.uiState.value.showExternalPrintMarkSheet)
            // Photos marked as printed elsewhere are kept out of printedPhotos.
            assertTrue(vm.uiState.value.printedPhotos.isEmpty())
        }
        database.close()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
