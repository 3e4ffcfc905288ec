/*
 * Starts the update controller with a cleartext http download link and waits for the work it
 * launched. It then checks that the phase is `Failed(Network)`, that no APK file was written and
 * that no install intent is offered. `cancel` afterwards returns the controller to `Idle`.
 */
package com.sysatra.app.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.common.AppUpdateDecision
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's update download controller on links it must not install from. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Only the URL varies. The hash is 64 hex characters ("ab" times 32).
     */
    private fun decision(url: String) = AppUpdateDecision(
        needsUpdate = true, force = false, downloadUrl = url, sha256 = "ab".repeat(32), sizeBytes = 1_000,
        versionName = "1.0.4", releaseNotes = "", supportEmail = "",
    )

    @Test
    fun aCleartextLinkFailsWithoutADownloadAndNothingIsOfferedToInstall() = runBlocking {
        val controller = AppUpdateController(context)

        // Passes the `runBlocking` scope, so the download runs as a child job of this test.
        controller.start(decision("http://updates.example/app.apk"), this)
        // Joins every child so that the phase is final before the assertions.
        coroutineContext.job.children.forEach { it.join() }

        assertEquals(AppUpdatePhase.Failed(AppUpdateFailure.Network), controller.phase.value)
        assertEquals(false, AppUpdateStorage.apkFile(context).exists())
        assertNull(controller.takeInstallIntent(0L))

        controller.cancel()
        assertEquals(AppUpdatePhase.Idle, controller.phase.value)
    }
}
