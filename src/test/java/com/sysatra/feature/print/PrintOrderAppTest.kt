package com.sysatra.feature.print

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PrintQueueAddOutcome
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.core.model.PrintOrderStage
import com.sysatra.core.model.PrintSizeOption
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.awaitOnMain
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Photos added to the print queue become a batch on the Print tab's PrintViewModel (from the app's
 * Hilt graph), and paying for that batch on the print flow's own mock channel places the order.
 */
@RunWith(RobolectricTestRunner::class)
class PrintOrderAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun queuedPhotosBecomeABatchAndPayingPlacesTheOrderAndEmptiesTheQueue() {
        runBlocking {
            OnboardingStore(context).markPrivacyCompleted()
            StandInBackend(context).signInWithSms("+86" + StandInBackend.freshPhoneDigits())
        }
        // The rows the library index writes for two photos on the device.
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            database.localAssetDao().upsertAll(
                listOf(21L, 22L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) },
            )
        }
        database.close()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val timeline = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java).timelineRepository()
            assertEquals(PrintQueueAddOutcome.Added(2), runBlocking { timeline.addToPrintQueue(listOf(21L, 22L)) })
            assertEquals(PrintQueueAddOutcome.AllDuplicates, runBlocking { timeline.addToPrintQueue(listOf(22L)) })

            lateinit var vm: PrintViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[PrintViewModel::class.java] }
            vm.refresh()
            val batch = awaitOnMain(vm.uiState, "a pending batch") { it.pendingBatches.singleOrNull() }
            assertEquals(setOf(21L, 22L), batch.mediaIds.toSet())

            vm.openOrderSheet(batch)
            vm.proceedToPayment(PrintSizeOption.FourBySix, MockShippingAddress("小林", "13800000000", "杭州市西湖区"))
            vm.startMockPayment()
            val placed = awaitOnMain(vm.uiState, "a placed order with an empty queue") { state ->
                state.placedOrder?.takeIf { state.activeSheet == PrintSheet.Placed && !state.isLoading && state.localQueue.isEmpty() }
            }
            assertEquals(PrintOrderStage.Paid.serverStatus, placed.status)
            assertEquals(emptyList<PrintBatch>(), vm.uiState.value.pendingBatches)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
