/*
 * Tests that retrying share uploads resets both failure records before it hands over to the
 * installed handler. The records are the per-item ledger and the process-wide
 * TransferSyncCircuitBreaker. The handler and the breaker are static, so tearDown clears the
 * handler and records a success, which leaves no open breaker for later tests.
 */
package com.sysatra.feature.common

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.ApiException
import java.io.IOException
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransferRetryCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After
    fun tearDown() {
        // Static state outlives the test instance, so it is reset after each test.
        TransferRetryCoordinator.retryShareUploadsHandler = null
        TransferSyncCircuitBreaker.recordSuccess()
    }

    @Test
    fun retryClearsFailuresAndTheBreakerThenHandsOver() = runTest {
        val tokens = AuthTokenStore(context)
        // The ledger is built on this token store, so a session is saved first.
        tokens.saveSession("at", "rt", "user-1", null)
        val ledger = ShareUploadFailureLedger(context, tokens)
        // ApiException with status 400 becomes a hard failure right away, while the IOException
        // does not.
        ledger.record("local-1", ApiException(400, "bad"))
        ledger.record("local-2", IOException("reset"))
        // A client error is permanent at once; a network error is retried automatically.
        assertTrue(ledger.isHardFailed("local-1"))
        assertFalse(ledger.isHardFailed("local-2"))
        // Ten transient failures at time 0 open the breaker, and it is still open at 1 ms.
        repeat(10) { TransferSyncCircuitBreaker.recordTransientFailure(nowMs = 0L) }
        assertTrue(TransferSyncCircuitBreaker.isOpen(nowMs = 1L))

        var handled = false
        TransferRetryCoordinator.retryShareUploadsHandler = { handled = true }
        assertTrue(TransferRetryCoordinator.hasHandler)
        // After the retry the handler has run, no hard failures are left, and the breaker is
        // closed at that same time of 1 ms.
        TransferRetryCoordinator.retryShareUploads(ledger)

        assertTrue(handled)
        assertEquals(0, ledger.hardFailedCount())
        assertFalse(ledger.isHardFailed("local-1"))
        assertFalse(TransferSyncCircuitBreaker.isOpen(nowMs = 1L))
    }
}
