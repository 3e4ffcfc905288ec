/*
 * Checks UncaughtNetworkExceptionGuard against a recording default handler. Uncaught cancellation
 * errors on background threads are swallowed, while other crashes still reach the handler that was
 * set before the guard. CancelledNetworkExceptions.isBenignUncaught must find network errors among
 * both causes and suppressed exceptions. The recorder has to be set before install() so that it is
 * the handler the guard passes crashes on to.
 */
package com.sysatra.core.network

import android.app.Application
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UncaughtNetworkExceptionGuardTest {
    /**
     * Default handler from before each test, put back afterwards so the guard does not stay
     * installed for later tests.
     */
    private var original: Thread.UncaughtExceptionHandler? = null
    /**
     * A thread-safe list, because the recorder runs on the crashing thread while the assertions
     * read the list on the test thread.
     */
    private val crashes = CopyOnWriteArrayList<Throwable>()

    @Before
    fun installOverRecorder() {
        original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        UncaughtNetworkExceptionGuard.install()
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    private fun crashBackgroundThread(error: Throwable) {
        // join() returns only after the thread has died, and by then its uncaught handler has
        // already run.
        Thread { throw error }.apply { start(); join() }
    }

    @Test
    fun cancelledCallsOnBackgroundThreadsAreSwallowedOtherCrashesGoOn() {
        crashBackgroundThread(IOException("Canceled"))
        assertTrue(crashes.isEmpty())

        val bug = IllegalStateException("bug")
        crashBackgroundThread(bug)
        assertEquals(listOf<Throwable>(bug), crashes)
    }

    @Test
    fun networkCausesAreFoundAnywhereInTheChain() {
        assertTrue(CancelledNetworkExceptions.isBenignUncaught(RuntimeException(IllegalStateException(SocketTimeoutException()))))
        assertTrue(
            CancelledNetworkExceptions.isBenignUncaught(
                IllegalStateException("flush").apply { addSuppressed(IOException("stream was CANCELLED")) },
            ),
        )
        // A cycle between causes and suppressed exceptions ends the walk.
        val a = IllegalStateException("a")
        val b = IllegalArgumentException("b", a)
        a.addSuppressed(b)
        assertFalse(CancelledNetworkExceptions.isBenignUncaught(a))
    }
}
