/*
 * Calls `AppUpdateGate.check` with an installed version code and a suspend lambda that supplies
 * the remote config. The tests cover the three results: an update decision, up to date, and a
 * failed check when the lambda throws or never returns.
 */
package com.sysatra.app.update

import com.sysatra.core.common.AppUpdateRemote
import java.io.IOException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateGateTest {
    /**
     * The remote requires at least build 104 and forces the update, so build 103 must update and
     * build 104 is up to date.
     */
    private val newer = AppUpdateRemote(
        minAndroidVersionCode = 104,
        androidForceUpdate = true,
        apkUrl = "https://updates.example/app.apk",
        apkSha256 = "ab12",
    )

    @Test
    fun anOlderBuildGetsTheUpdateDecision() = runTest {
        val result = AppUpdateGate.check(103) { newer }

        assertTrue(result is AppUpdateCheckResult.Update)
        val decision = (result as AppUpdateCheckResult.Update).decision
        // The decision is forced and downloadable, since the config has both an APK URL and a
        // hash.
        assertTrue(decision.force && decision.downloadable)
    }

    @Test
    fun theMinimumBuildIsUpToDate() = runTest {
        assertEquals(AppUpdateCheckResult.UpToDate, AppUpdateGate.check(104) { newer })
        // A remote built with defaults gives `UpToDate` even for build 103.
        assertEquals(AppUpdateCheckResult.UpToDate, AppUpdateGate.check(103) { AppUpdateRemote() })
    }

    @Test
    fun anErrorOrATimeoutIsAFailedCheckNotUpToDate() = runTest {
        assertEquals(AppUpdateCheckResult.Failed, AppUpdateGate.check(103) { throw IOException("offline") })
        // `awaitCancellation` never returns, so a `Failed` result shows that `check` stops waiting
        // on its own rather than reporting up to date.
        assertEquals(AppUpdateCheckResult.Failed, AppUpdateGate.check(103) { awaitCancellation() })
    }
}
