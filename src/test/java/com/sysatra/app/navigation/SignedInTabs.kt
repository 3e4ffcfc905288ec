package com.sysatra.app.navigation

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.sysatra.app.MainActivity
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.indexing.LibraryIndexScheduler
import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.app.session.SessionViewModel
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.design.theme.SysaTraTheme
import com.sysatra.feature.albums.signInFreshAccountOnline
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.timeline.TimelineLibraryChip
import com.sysatra.feature.timeline.TimelineLibraryChipCopy
import com.sysatra.feature.timeline.awaitOnMain
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The main tabs as SysaTraRoot shows them on the MainTabs route, in MainActivity, for a fresh account of
 * the stand-in server on an online device. MainActivity starts signed out and its session settles on the
 * login (or privacy) route before the account signs in, so the session view model never sees the sign-in
 * (its onSessionReady stops at the hidden fingerprint namespace, README "Known limits"); it is signed out
 * again after the test. [compose] drives the screen, [backend] is the signed-in account's client. The test
 * class calls StandInBackend.serverForApp() from a @BeforeClass, before the app's graph is built.
 */
@OptIn(ExperimentalTestApi::class)
class SignedInTabs(effectContext: CoroutineContext = EmptyCoroutineContext) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>(effectContext)
    lateinit var backend: StandInBackend
        private set

    override fun apply(base: Statement, description: Description): Statement {
        val signedIn = object : Statement() {
            override fun evaluate() {
                val activity = compose.activity
                val session = ViewModelProvider(activity)[SessionViewModel::class.java]
                awaitOnMain(session.uiState, "launch route") { it.route.takeIf { r -> r != AppLaunchRoute.RestoringSession } }
                backend = StandInBackend(activity)
                signInFreshAccountOnline(activity, backend)
                val entryPoint = EntryPointAccessors.fromApplication(activity.applicationContext, AppEntryPoint::class.java)
                activity.setContent { SysaTraTheme { MainTabsScreen(session = session, entryPoint = entryPoint) } }
                compose.waitForIdle()
                try {
                    base.evaluate()
                } finally {
                    // The index scheduling that the tabs started (its resume check, a pass asked for meanwhile) ends
                    // while this app lives: run on, it would reach the permission check of an app that is gone.
                    val scheduling = entryPoint.libraryIndexScheduler().scope.coroutineContext.job
                    runCatching { compose.waitUntil(45_000) { scheduling.children.none { it.isActive } } }
                    // So does the index run it queued: ended in a later test's gap, it would refresh this gone app's Photos tab.
                    val work = WorkManager.getInstance(activity)
                    work.cancelUniqueWork(LibraryIndexScheduler.WORK_NAME).result.get()
                    runCatching { compose.waitUntil(45_000) { work.getWorkInfosForUniqueWork(LibraryIndexScheduler.WORK_NAME).get().all { it.state.isFinished } } }
                    runBlocking { AuthTokenStore(ApplicationProvider.getApplicationContext<Context>()).clearSession() }
                }
            }
        }
        // The app's graph is built before any rule runs, so the base URLs must point at the stand-in already.
        val pointedBefore = System.getProperty("sysatra.api.baseUrl")
        check(pointedBefore == StandInBackend.serverForApp().baseUrl()) {
            "call StandInBackend.serverForApp() from a @BeforeClass of the test class (companion object, @JvmStatic)"
        }
        val launched = compose.apply(signedIn, description)
        return object : Statement() {
            // MainActivity starts signed out whatever an earlier test left.
            override fun evaluate() {
                runBlocking { AuthTokenStore(ApplicationProvider.getApplicationContext<Context>()).clearSession() }
                launched.evaluate()
            }
        }
    }
}

/**
 * Waits until the Photos tab lists device photo [name] (its grid cell has no name while no thumbnail shows, and
 * Robolectric decodes none), then shows all photos by the All chip: the tab's first grid waits on short delays of
 * the main looper's clock, which compose.waitUntil does not move, while a chip's tap builds its grid at once.
 */
fun SignedInTabs.awaitPhoto(name: String) {
    val timeline = EntryPointAccessors.fromApplication(compose.activity.applicationContext, AppEntryPoint::class.java).timelineRepository()
    compose.waitUntil(15_000) { timeline.timelinePhotos.value.any { it.displayName == name } }
    val all = compose.activity.getString(TimelineLibraryChipCopy.titleRes(TimelineLibraryChip.All))
    compose.onNode(hasText(all, substring = true)).performScrollTo().performClick()
}
