/*
 * Renders the app's top level from SessionViewModel's state: each AppLaunchRoute maps to one
 * full-screen gate, and only MainTabs reaches the tab shell. Gate screens take their dependencies
 * from the Hilt AppEntryPoint and report back through the view model's methods, which move the
 * route on. A lifecycle observer tells the view model each time the app resumes.
 */
package com.sysatra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.navigation.MainTabsScreen
import com.sysatra.app.navigation.RootLifecycleDisposable
import com.sysatra.app.session.SessionViewModel
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraTheme
import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.feature.auth.AuthLoginScreen
import com.sysatra.feature.auth.PrivacyOnboardingScreen
import com.sysatra.feature.family.FamilyOnboardingScreen
import com.sysatra.feature.profile.AccountDeletionRevokeGateScreen
import com.sysatra.feature.profile.AccountSuspendedScreen
import dagger.hilt.android.EntryPointAccessors

/**
 * The app's root: the launch gate chosen by [SessionViewModel], then the main tabs.
 */
@Composable
fun SysaTraRoot(session: SessionViewModel = hiltViewModel()) {
    // With the default minimum state of STARTED, collection pauses while the activity is stopped
    // and resumes with the latest route.
    val state by session.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on the context, so the entry point lookup runs once per context rather than on every
    // recomposition.
    val entryPoint = remember(context) {
        EntryPointAccessors.fromApplication(context.applicationContext, AppEntryPoint::class.java)
    }
    // Each return to the foreground reports the app open, refreshes the inbox, or probes a
    // suspension; the view model picks by route.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a new owner disposes the old effect and registers the observer
    // again on the new one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) session.onAppForeground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned RootLifecycleDisposable is the effect's result, and its dispose runs when
        // the owner changes or the root leaves composition.
        RootLifecycleDisposable(lifecycleOwner, observer)
    }

    SysaTraTheme {
        when (state.route) {
            // RestoringSession gets no callbacks, so only the view model's own state change can
            // move past the spinner.
            AppLaunchRoute.RestoringSession -> Box(
                modifier = Modifier.fillMaxSize().background(SysaTraColors.background),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = SysaTraColors.primary)
            }
            AppLaunchRoute.PrivacyOnboarding -> PrivacyOnboardingScreen(onContinue = session::onPrivacyCompleted)
            // Loading and error state live in the session rather than the screen: the screen reads
            // them from state and writes them back through setLoading and setError.
            AppLaunchRoute.AuthLogin -> AuthLoginScreen(
                repository = entryPoint.repository(),
                networkMonitor = entryPoint.networkMonitor(),
                weChatCoordinator = entryPoint.weChatLoginCoordinator(),
                loading = state.isLoading,
                error = state.errorMessage,
                onLoadingChange = session::setLoading,
                onError = session::setError,
                onLoggedIn = session::onLoggedIn,
            )
            // The same screen is reused inside the tabs for profile_create_family, there with
            // createOnly set.
            AppLaunchRoute.FamilyOnboarding -> FamilyOnboardingScreen(
                repository = entryPoint.repository(),
                onFamilyReady = session::onFamilyReady,
                onError = session::setError,
            )
            // The purge time, busy flag and failure flag all come from session state, so a revoke
            // attempt shows its result only after the view model updates that state.
            AppLaunchRoute.DeletionRevoke -> AccountDeletionRevokeGateScreen(
                purgeAfterIso = state.deletionPurgeAfter,
                busy = state.isLoading,
                failed = state.accountDeletionRevokeFailed,
                onRevoke = session::revokeAccountDeletion,
                onContinueDeletion = session::continueAccountDeletion,
            )
            AppLaunchRoute.AccountSuspended -> AccountSuspendedScreen(onRelogin = session::signOutFromSuspension)
            // The session is handed down so tab screens can sign out, report a family change or
            // raise errors through the same view model.
            AppLaunchRoute.MainTabs -> MainTabsScreen(session = session, entryPoint = entryPoint)
        }
    }
}
