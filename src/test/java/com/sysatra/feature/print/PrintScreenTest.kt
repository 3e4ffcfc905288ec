/*
 * Drives the Print tab end to end under Robolectric. The test seeds three local assets and three
 * print-queue rows, launches MainActivity to get its PrintViewModel, and hosts PrintScreen on that
 * model in the compose rule. It then taps through each sheet, advancing the main looper's clock
 * between steps, and checks that the sheet is closed and the queue table is empty. The class-level
 * setup runs once before any test.
 */
package com.sysatra.feature.print

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PrintQueueEntity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Print tab's screens on the app's PrintViewModel: a queued batch is ordered, paid (mock) and placed. */
@RunWith(RobolectricTestRunner::class)
class PrintScreenTest {
    /**
     * Order 0 makes this the outer rule, so its setup is in place before the compose rule starts
     * and is torn down after the compose rule ends.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Drains the main looper's pending tasks once a test ends, so work posted during the test does
     * not carry over into the next one.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper's clock (the mock payment waits on it) until [text] shows. */
    private fun waitForText(text: String) {
        // Allows up to 300 rounds of 50 ms each, which is 15 seconds of looper time, before
        // failing.
        repeat(300) {
            // This is a substring match, so a label with more text around the wanted phrase still
            // counts; the method returns at the first match.
            if (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            // Moves the paused looper's clock forward by 50 ms and runs whatever falls due, so
            // delayed work completes without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("no \"$text\" on screen")
    }

    @Test
    fun aQueuedBatchIsOrderedPaidAndPlacedFromThePrintTab() {
        // Starts with no stored session, whatever an earlier test in the same process left behind.
        runBlocking { AuthTokenStore(context).clearSession() }
        // Rows are seeded through DatabaseModule's database before the activity launches, and the
        // queue is read back through the same handle at the end.
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            // Media ids 701 to 703 each get a URI built from the same id, and each queue row
            // points to one of them. Three queued items give the 3 in the first button's label.
            database.localAssetDao().upsertAll(
                (1L..3L).map { LocalAssetEntity(mediaId = 700 + it, uri = "content://media/external/images/media/${700 + it}", dateTakenMillis = it) },
            )
            (1L..3L).forEach { database.printQueueDao().insert(PrintQueueEntity(mediaId = 700 + it, addedAtMillis = it)) }
        }
        // use closes the scenario when the block ends, even when an assertion fails.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: PrintViewModel
            // Takes the activity's own PrintViewModel, so the hosted screen and the final
            // assertions share one instance.
            scenario.onActivity { vm = ViewModelProvider(it)[PrintViewModel::class.java] }
            compose.setContent { PrintScreen(model = vm) }

            waitForText("打印 3 张")
            // After each tap, waitForText waits for the next sheet, because the view model moves
            // between sheets asynchronously.
            compose.onNodeWithText("打印 3 张").performClick()
            waitForText("确认冲印 · 批次 1")
            compose.onNodeWithText("继续", substring = true).performClick()
            waitForText("确认付款")
            compose.onNodeWithText("去支付", substring = true).performClick()
            waitForText("下单成功")
            compose.onNodeWithText("完成").performClick()
            compose.waitForIdle()
            // Finishing the flow closes every sheet and removes the three ordered ids from the
            // queue table.
            assertEquals(PrintSheet.None, vm.uiState.value.activeSheet)
            assertEquals(emptyList<Long>(), runBlocking { database.printQueueDao().getAllMediaIds() })
        }
        // Closes the database handle that was opened at the start of the test.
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
