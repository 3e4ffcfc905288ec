/*
 * Runs checkForUpdate against the StandInBackend server with the app's repository and fresh
 * Compose state holders, then checks what those states hold afterwards. A leftover APK file is
 * written first, so the test also shows that an up-to-date answer deletes it. The server is
 * started once for the class, and @After drains the main looper.
 */
package com.sysatra.app.navigation

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.update.AppUpdateManualNotice
import com.sysatra.app.update.AppUpdateStorage
import com.sysatra.core.common.AppUpdateDecision
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** An action the main tabs start through the app's singletons: the manual update check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTabsActionsAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val app = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java)

    @get:Rule
    val host = ComposeHostActivityRule()

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aManualCheckAgainstTheServerSaysUpToDateAndDropsADownloadedUpdate() {
        // Any content will do; only the file's existence is checked afterwards.
        AppUpdateStorage.apkFile(context).writeText("old download")
        // Starts true, as if a check were already under way; the call must clear it.
        val checking = mutableStateOf(true)
        val decision = mutableStateOf<AppUpdateDecision?>(null)
        val notice = mutableStateOf<AppUpdateManualNotice?>(null)

        // checkForUpdate suspends, hence runBlocking; the fifth state is a fresh true holder that
        // the test does not read back.
        runBlocking { checkForUpdate(context, app.repository(), checking, decision, mutableStateOf(true), notice) }

        assertFalse(checking.value)
        // An up-to-date answer leaves no decision; the outcome arrives through notice instead.
        assertNull(decision.value)
        assertEquals(AppUpdateManualNotice.UpToDate, notice.value)
        assertFalse(AppUpdateStorage.apkFile(context).exists())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
