/*
 * Drives the app's launch and session routing: privacy onboarding, stored-session restore, the
 * account-deletion gate, account suspension, the main tabs and sign-out, all held in one
 * SessionUiState flow. Restore and login both go through enterAuthenticatedArea, which picks a
 * route. The main-tabs path runs through openMainTabs into onSessionReady, which starts syncs,
 * drains and caches for the session. Two process-wide values are shared with other code:
 * AccountSuspensionSignals, which can force the suspended screen at any time, and the retry
 * handler slot on TransferRetryCoordinator, which this view model sets on session start and clears
 * on sign-out or when it is cleared. The current route gates several entry points, so calls made
 * on the wrong screen are ignored.
 */
package com.sysatra.app.session

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.app.push.PushRegistration
import com.sysatra.app.push.PushTokenRegistrar
import com.sysatra.app.sync.PersonTagDrainScheduler
import com.sysatra.app.sync.SceneTopologyDrainScheduler
import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.core.model.AppLaunchRoute
import com.sysatra.core.model.AppLaunchRoutePolicy
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.network.AccountSuspensionProbe
import com.sysatra.core.network.AccountSuspensionSignals
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.albums.AlbumShareUploadProgressReconciler
import com.sysatra.feature.albums.RollingAlbumEnsureService
import com.sysatra.feature.albums.SystemAlbumImportReconciler
import com.sysatra.feature.albums.WidgetFeedCoordinator
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.TransferNetworkPolicyStore
import com.sysatra.feature.common.TransferRetryCoordinator
import com.sysatra.feature.profile.AccountDeletionRevokePolicy
import com.sysatra.feature.shared.AlbumMembershipRehydrateService
import com.sysatra.feature.shared.AlbumSyncScheduler
import com.sysatra.feature.shared.ContentIdentityNamespaceMigration
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.FamilyPendingJoinSync
import com.sysatra.feature.shared.InboxPendingCountStore
import com.sysatra.feature.shared.OriginalRequestSync
import com.sysatra.feature.shared.OriginalUploadService
import com.sysatra.feature.shared.ShareUploadAmbientLifecycle
import com.sysatra.feature.socialpublish.service.StylePersonaSyncService
import com.sysatra.feature.timeline.TimelineRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Two constructor parameters are never read; they are only there so Hilt builds those reconcilers
 * whenever this view model is created.
 */
@HiltViewModel
class SessionViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    internal val sessionEventStore: AuthSessionEventStore,
    private val onboardingStore: OnboardingStore,
    private val pushTokenRegistrar: PushTokenRegistrar,
    private val albumSyncScheduler: AlbumSyncScheduler,
    private val albumMembershipRehydrateService: AlbumMembershipRehydrateService,
    private val contentIdentityNamespaceMigration: ContentIdentityNamespaceMigration,
    private val sceneTopologyDrainScheduler: SceneTopologyDrainScheduler,
    private val personTagDrainScheduler: PersonTagDrainScheduler,
    private val originalUploadService: OriginalUploadService,
    private val originalRequestSync: OriginalRequestSync,
    private val familyPendingJoinSync: FamilyPendingJoinSync,
    private val inboxPendingCountStore: InboxPendingCountStore,
    private val rollingAlbumEnsureService: RollingAlbumEnsureService,
    private val widgetFeedCoordinator: WidgetFeedCoordinator,
    private val shareUploadAmbientLifecycle: ShareUploadAmbientLifecycle,
    private val transferNetworkPolicyStore: TransferNetworkPolicyStore,
    private val entitlementCache: BillingEntitlementCache,
    private val stylePersonaSyncService: StylePersonaSyncService,
    internal val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    private val timelineRepository: TimelineRepository,
    private val appOpenReporter: AppOpenReporter,
    /** Not used directly; injected so Hilt creates it together with this view model. */
    @Suppress("UNUSED_PARAMETER") shareUploadProgressReconciler: AlbumShareUploadProgressReconciler,
    /** Not used directly; injected so Hilt creates it together with this view model. */
    @Suppress("UNUSED_PARAMETER") systemAlbumImportReconciler: SystemAlbumImportReconciler,
) : ViewModel() {
    // Every change goes through update, which applies the lambda atomically to the latest value,
    // so coroutines touching different fields do not overwrite each other's changes.
    internal val _uiState = MutableStateFlow(SessionUiState())
    val uiState: StateFlow<SessionUiState> = _uiState.asStateFlow()

    // Kept as one fixed lambda instance so onCleared can tell by identity whether the shared
    // coordinator still holds this view model's handler.
    private val transferRetryHandler: () -> Unit = {
        albumSyncScheduler.scheduleFlushAllCoalesced()
    }

    // Each call launches its own coroutine; the two observers keep collecting until viewModelScope
    // is cancelled.
    init {
        restoreLaunchRoute()
        observeForcedLogout()
        observeAccountSuspension()
    }

    private fun observeForcedLogout() {
        viewModelScope.launch {
            // distinctUntilChanged limits this to real changes of the logged-in flag. A drop to
            // logged out only acts while the main tabs are shown; on login, suspension or deletion
            // routes it is ignored.
            tokenStore.isLoggedInFlow.distinctUntilChanged().collect { loggedIn ->
                if (!loggedIn && _uiState.value.route == AppLaunchRoute.MainTabs) {
                    // The local cleanup reads the user id from the token store because no id was
                    // captured beforehand, and it does not unregister push.
                    performLocalSignOutCleanup(unregisterPush = false)
                    eventAlbumAutoCollectCoordinator.bindAccount(null)
                    _uiState.update {
                        // A fresh state replaces a copy, so loading, error and deletion fields all
                        // go back to their defaults.
                        SessionUiState(route = AppLaunchRoute.AuthLogin, family = null)
                    }
                }
            }
        }
    }

    /**
     * Launch routing: privacy consent first ([AppLaunchRoutePolicy.beforeSessionRestore]);
     * once consent is given, push is initialized and the stored session is restored.
     */
    fun restoreLaunchRoute() {
        viewModelScope.launch {
            // Clears any earlier error and shows the restoring route while the suspending checks
            // below run.
            _uiState.update { it.copy(route = AppLaunchRoute.RestoringSession, errorMessage = null) }
            val privacyDone = onboardingStore.isPrivacyCompleted()
            val preRoute = AppLaunchRoutePolicy.beforeSessionRestore(privacyDone)
            // Only the privacy route stops here, so push is never initialized before consent is
            // recorded.
            if (preRoute == AppLaunchRoute.PrivacyOnboarding) {
                _uiState.update { it.copy(route = AppLaunchRoute.PrivacyOnboarding) }
                return@launch
            }
            initPushAfterPrivacyConsent()
            val restored = repository.restoreSession()
            if (!restored) {
                _uiState.update { it.copy(route = AppLaunchRoute.AuthLogin) }
                return@launch
            }
            // The stored family is used first; the network fetch is only a fallback. Any failure
            // in the fetch becomes null, so the user still enters with no family, and a fetched
            // family is saved so the next launch skips the call.
            val family = tokenStore.getFamily()
                ?: runCatching {
                    repository.fetchMyFamily()?.let { dto ->
                        FamilySummary(dto.id, dto.name, dto.inviteCode, dto.memberCount)
                            .also { tokenStore.saveFamily(it) }
                    }
                }.getOrNull()
            // A restored session does not pull the style persona after auth; onLoggedIn and a
            // successful deletion revoke do.
            enterAuthenticatedArea(family, pullPersonaAfterAuth = false)
        }
    }

    /** Persists the privacy consent and moves on to login. */
    fun onPrivacyCompleted() {
        viewModelScope.launch {
            // Completing privacy also marks the feature guide as handled, so both are stored
            // before push is initialized and the login screen appears.
            onboardingStore.markPrivacyCompleted()
            onboardingStore.markFeatureGuideHandled()
            initPushAfterPrivacyConsent()
            _uiState.update { it.copy(route = AppLaunchRoute.AuthLogin) }
        }
    }

    private fun initPushAfterPrivacyConsent() {
        PushRegistration.ensureInitialized(appContext)
        PushRegistration.cacheClientIdIfAvailable(appContext, pushTokenRegistrar)
    }

    fun onLoggedIn() {
        viewModelScope.launch {
            // Uses whatever family the login flow stored, which may be null.
            enterAuthenticatedArea(tokenStore.getFamily(), pullPersonaAfterAuth = true)
        }
    }

    private suspend fun enterAuthenticatedArea(family: FamilySummary?, pullPersonaAfterAuth: Boolean) {
        // A missing or blank access token sends the user to login and clears the deletion fields
        // instead of trying any authenticated call.
        if (tokenStore.getAccessToken().isNullOrBlank()) {
            _uiState.update {
                it.copy(route = AppLaunchRoute.AuthLogin, isLoading = false, deletionPurgeAfter = null, accountDeletionRevokeFailed = false)
            }
            return
        }
        // A failed status fetch counts as no pending deletion, as does a state the revoke policy
        // does not gate. For example, if the fetch throws, deletionStatus is null and
        // deletionPending is false.
        val deletionStatus = runCatching { repository.fetchDeletionStatus() }.getOrNull()
            ?.takeIf { AccountDeletionRevokePolicy.requiresGate(it.state) }
        // Suspension and deletion revoke get their own screens; every other route the policy
        // returns opens the main tabs.
        when (
            AppLaunchRoutePolicy.afterAuthenticatedRestore(
                deletionPending = deletionStatus != null,
                accountSuspended = AccountSuspensionSignals.isActive,
            )
        ) {
            AppLaunchRoute.AccountSuspended -> showAccountSuspended(family)
            AppLaunchRoute.DeletionRevoke -> {
                _uiState.update {
                    it.copy(
                        route = AppLaunchRoute.DeletionRevoke,
                        isLoading = false,
                        family = family,
                        deletionPurgeAfter = deletionStatus?.purgeAfter,
                        accountDeletionRevokeFailed = false,
                    )
                }
            }
            else -> openMainTabs(family, pullPersonaAfterAuth)
        }
    }

    private fun observeAccountSuspension() {
        viewModelScope.launch {
            // Whenever the shared signal turns active, the current route is replaced by the
            // suspended screen and the family in state is kept. Inactive values do nothing here;
            // leaving suspension goes through the probe or a sign-out.
            AccountSuspensionSignals.active.collect { active ->
                if (active) {
                    showAccountSuspended(_uiState.value.family)
                }
            }
        }
    }

    // Used by the restore path, the signal observer, openMainTabs and onFamilyReady; it clears the
    // deletion fields so no stale purge date is left.
    internal fun showAccountSuspended(family: FamilySummary?) {
        _uiState.update {
            it.copy(
                route = AppLaunchRoute.AccountSuspended,
                family = family,
                deletionPurgeAfter = null,
                isLoading = false,
                accountDeletionRevokeFailed = false,
            )
        }
    }

    /** Foreground probe while suspended; restores MainTabs when lift is confirmed. */
    fun probeAccountSuspensionLifted() {
        // Checked before launching, so calls on any other route return at once without a network
        // probe.
        if (_uiState.value.route != AppLaunchRoute.AccountSuspended) return
        viewModelScope.launch {
            when (repository.probeAccountSuspension()) {
                AccountSuspensionProbe.Restored -> {
                    // The stored family takes priority over the one held in state.
                    val restoredFamily = tokenStore.getFamily() ?: _uiState.value.family
                    openMainTabs(restoredFamily, pullPersonaAfterAuth = false)
                }
                // Every other result leaves the suspended screen in place; the next foreground
                // call probes again.
                AccountSuspensionProbe.StillSuspended,
                AccountSuspensionProbe.Inconclusive,
                AccountSuspensionProbe.SessionInvalid -> Unit
            }
        }
    }

    fun revokeAccountDeletion() {
        // Ignored off the revoke screen or while a revoke is already loading, so repeated taps do
        // not send overlapping requests.
        if (_uiState.value.route != AppLaunchRoute.DeletionRevoke || _uiState.value.isLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, accountDeletionRevokeFailed = false) }
            // On success the user enters the main tabs with a persona pull; on failure loading
            // stops and the failure flag is set for the revoke screen to show.
            runCatching { repository.cancelAccountDeletion() }
                .onSuccess {
                    val family = _uiState.value.family
                    openMainTabs(family, pullPersonaAfterAuth = true)
                }
                .onFailure {
                    _uiState.update { state ->
                        state.copy(isLoading = false, accountDeletionRevokeFailed = true)
                    }
                }
        }
    }

    fun continueAccountDeletion() {
        // Continuing with deletion is handled as an ordinary sign-out.
        signOut()
    }

    private suspend fun openMainTabs(family: FamilySummary?, pullPersonaAfterAuth: Boolean) {
        // Checked again because the suspension signal can turn active while earlier suspending
        // calls were running.
        if (AccountSuspensionSignals.isActive) {
            showAccountSuspended(family)
            return
        }
        // The auto-collect coordinator is bound to the user before the route changes. Session
        // setup runs after the route is set, so the main tabs show while onSessionReady suspends.
        eventAlbumAutoCollectCoordinator.bindAccount(tokenStore.getUserId())
        _uiState.update {
            it.copy(
                route = AppLaunchRoute.MainTabs,
                isLoading = false,
                family = family,
                deletionPurgeAfter = null,
                accountDeletionRevokeFailed = false,
            )
        }
        onSessionReady()
        if (pullPersonaAfterAuth) {
            // A failed persona pull is dropped and does not affect the route.
            runCatching { stylePersonaSyncService.pullAfterAuth() }
        }
    }

    /** Saves the created or joined family locally and opens the main tabs. */
    fun onFamilyReady(family: FamilySummary) {
        viewModelScope.launch {
            // The family is saved before the suspension check, so it is kept even when the
            // suspended screen is shown instead.
            tokenStore.saveFamily(family)
            if (AccountSuspensionSignals.isActive) {
                showAccountSuspended(family)
                return@launch
            }
            eventAlbumAutoCollectCoordinator.bindAccount(tokenStore.getUserId())
            // Unlike openMainTabs, this copy keeps the loading and deletion fields as they were
            // and does no persona pull.
            _uiState.update { it.copy(route = AppLaunchRoute.MainTabs, family = family) }
            onSessionReady()
        }
    }

    fun onFamilyLeft() {
        viewModelScope.launch {
            // Leaving a family clears the stored family, the rehydrated album buckets and the
            // pending-join count, but the main tabs stay open with no family.
            tokenStore.clearFamily()
            albumMembershipRehydrateService.clearRehydratedBuckets()
            inboxPendingCountStore.setFamilyPendingJoinCount(0)
            _uiState.update { it.copy(route = AppLaunchRoute.MainTabs, family = null) }
        }
    }

    /** Signs out from the suspended state; the push registration is not removed from the server. */
    fun signOutFromSuspension() {
        viewModelScope.launch {
            // The shared signal is cleared first so the next session does not open straight into
            // the suspended screen.
            AccountSuspensionSignals.clear()
            // Read before repository.signOut so the cleanup can still record the ending session's
            // user.
            val sessionUserId = tokenStore.getUserId()
            // Here the route moves to login before the network sign-out, so the suspended screen
            // goes away at once.
            _uiState.update {
                it.copy(
                    route = AppLaunchRoute.AuthLogin,
                    isLoading = false,
                    family = null,
                    deletionPurgeAfter = null,
                    accountDeletionRevokeFailed = false,
                )
            }
            repository.signOut()
            eventAlbumAutoCollectCoordinator.bindAccount(null)
            performLocalSignOutCleanup(unregisterPush = false, sessionUserIdOverride = sessionUserId)
        }
    }

    fun signOut() {
        viewModelScope.launch {
            AccountSuspensionSignals.clear()
            val sessionUserId = tokenStore.getUserId()
            // The token is captured before sign-out so the push unregistration below can still
            // authenticate with it.
            val accessToken = tokenStore.getAccessToken()
            repository.signOut()
            eventAlbumAutoCollectCoordinator.bindAccount(null)
            _uiState.update {
                it.copy(
                    route = AppLaunchRoute.AuthLogin,
                    isLoading = false,
                    family = null,
                    deletionPurgeAfter = null,
                    accountDeletionRevokeFailed = false,
                )
            }
            // Both branches run the same local cleanup; the server push unregistration is only
            // attempted when a non-blank token was saved.
            if (accessToken.isNullOrBlank()) {
                performLocalSignOutCleanup(unregisterPush = false, sessionUserIdOverride = sessionUserId)
            } else {
                pushTokenRegistrar.unregisterFromServer(accessToken)
                performLocalSignOutCleanup(unregisterPush = false, sessionUserIdOverride = sessionUserId)
            }
        }
    }

    internal suspend fun performLocalSignOutCleanup(unregisterPush: Boolean, sessionUserIdOverride: String? = null) {
        // Cleared first so share-upload retries stop scheduling album flushes for the ending
        // session.
        clearTransferRetryHandler()
        // The user id of the ending session is recorded before the stored one is gone.
        val uid = sessionUserIdOverride ?: tokenStore.getUserId()
        rollingAlbumEnsureService.recordSessionUserBeforeSignOut(uid)
        widgetFeedCoordinator.wipePublishedFeed()
        if (unregisterPush) {
            runCatching { pushTokenRegistrar.unregisterFromServer() }
        }
        albumMembershipRehydrateService.clearRehydratedBuckets()
        entitlementCache.reset()
        inboxPendingCountStore.clear()
    }

    // Lets screens set the shared loading flag; the route-changing paths reset it themselves.
    fun setLoading(loading: Boolean) {
        _uiState.update { it.copy(isLoading = loading) }
    }

    // The error text stays until a caller replaces it or restoreLaunchRoute clears it.
    fun setError(message: String?) {
        _uiState.update { it.copy(errorMessage = message) }
    }

    private suspend fun onSessionReady() {
        // The identity migration runs first, and its result gates the album flush and rehydrate
        // further down.
        val identityReady = invalidateLegacyContentIdentities()
        // The transfer network policy is loaded before any upload or sync work below is scheduled.
        transferNetworkPolicyStore.ensureLoaded()
        // A failed library-deletion catch-up is only logged, so session setup carries on.
        runCatching { timelineRepository.applyLibraryDeletionCatchUp() }.onFailure {
            Log.w("FNAuthSession", "library deletion catch-up failed", it)
        }
        registerTransferRetryHandler()
        pushTokenRegistrar.syncWithServer()
        entitlementCache.refresh(force = true)
        // Family presence is read from the store, not from the UI state, and a blank id counts as
        // no family.
        val hasFamily = !tokenStore.getFamily()?.id.isNullOrBlank()
        // Example: if the migration throws, identityReady is false and album flush and rehydrate
        // are skipped for this setup, while the drains and refreshes below still run.
        if (hasFamily && identityReady) {
            albumSyncScheduler.scheduleFlushAllCoalesced()
            albumMembershipRehydrateService.scheduleOnceIfNeeded()
        }
        sceneTopologyDrainScheduler.scheduleDrain()
        personTagDrainScheduler.scheduleDrain()
        rollingAlbumEnsureService.ensureOnSessionReady()
        widgetFeedCoordinator.refreshDefaultFeed()
        // With a family, both original requests and pending joins are refreshed; without one, only
        // original requests.
        if (hasFamily) {
            refreshPendingInboxFromServer()
        } else {
            originalRequestSync.refreshFromServerIfOnline()
        }
        originalUploadService.scheduleDrain()
        reconcileShareUploadAmbient()
        eventAlbumAutoCollectCoordinator.start()
        // The style persona pull runs in its own coroutine so it does not hold up session setup.
        viewModelScope.launch {
            runCatching { stylePersonaSyncService.pullAndSeedIfNeeded() }
        }
    }

    private suspend fun refreshPendingInboxFromServer() {
        originalRequestSync.refreshFromServerIfOnline()
        familyPendingJoinSync.refreshPendingCount()
    }

    private suspend fun reconcileShareUploadAmbient() {
        shareUploadAmbientLifecycle.reconcileFromStore()
    }

    private fun registerTransferRetryHandler() {
        // The coordinator has a single shared slot, so the last view model to register replaces
        // any earlier handler.
        TransferRetryCoordinator.retryShareUploadsHandler = transferRetryHandler
    }

    override fun onCleared() {
        // Only the handler set by this view model is cleared; a newer one is kept.
        if (TransferRetryCoordinator.retryShareUploadsHandler === transferRetryHandler) {
            clearTransferRetryHandler()
        }
        super.onCleared()
    }

    private fun clearTransferRetryHandler() {
        TransferRetryCoordinator.retryShareUploadsHandler = null
    }

    fun onAppForeground() {
        // While suspended, a foreground event only probes for the lift; any route other than the
        // main tabs otherwise does nothing.
        if (_uiState.value.route == AppLaunchRoute.AccountSuspended) {
            probeAccountSuspensionLifted()
            return
        }
        if (_uiState.value.route != AppLaunchRoute.MainTabs) return
        // Reporting runs in its own coroutine so it does not wait for the catch-up and refreshes
        // in the next one.
        viewModelScope.launch { appOpenReporter.reportIfNeeded() }
        viewModelScope.launch {
            runCatching { timelineRepository.applyLibraryDeletionCatchUp() }.onFailure {
                Log.w("FNAuthSession", "library deletion catch-up failed", it)
            }
            refreshPendingInboxFromServer()
            widgetFeedCoordinator.refreshDefaultFeed()
        }
    }

    private suspend fun invalidateLegacyContentIdentities(): Boolean {
        // With no stored user id there is nothing to migrate, so identities are treated as ready.
        val userId = tokenStore.getUserId() ?: return true
        return try {
            contentIdentityNamespaceMigration.runIfNeeded(userId)
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.w("FNAuthSession", "content identity invalidation failed", error)
            false
        }
    }
}
