/*
 * Builds the signed-in shell: a Scaffold whose bottom bar switches tabs through openMainTab, one
 * NavHost that holds every tab and leaf by string route, and sheets and update dialogs drawn over
 * it. Requests from other screens mostly arrive as hand-offs. A store or coordinator holds a
 * pending value, a collector started once per nav controller consumes it and navigates, and local
 * state such as draftRequest, joinCode or digitizationLaunch carries the payload to the
 * destination that reads it. Each resume re-reads the photo permission and starts indexing, sync
 * and share-outbox handling. Update state sits in AppUpdateController plus local flags that choose
 * between the forced screen, the soft dialog and the follow-up notices.
 */
package com.sysatra.app.navigation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.app.session.SessionViewModel
import com.sysatra.app.update.AppUpdateCellularDialog
import com.sysatra.app.update.AppUpdateController
import com.sysatra.app.update.AppUpdateDownloadContinuesDialog
import com.sysatra.app.update.AppUpdateFailure
import com.sysatra.app.update.AppUpdateForceScreen
import com.sysatra.app.update.AppUpdateManualNotice
import com.sysatra.app.update.AppUpdateManualNoticeDialog
import com.sysatra.app.update.AppUpdatePhase
import com.sysatra.app.update.AppUpdateSoftDialog
import com.sysatra.app.update.finishHostActivity
import com.sysatra.app.update.isOnCellularNetwork
import com.sysatra.app.push.NotificationPermissionPrompt
import com.sysatra.core.common.AppUpdateDecision
import com.sysatra.core.common.PrintSurfaceFeature
import com.sysatra.core.design.components.SysaTraTabItem
import com.sysatra.core.design.components.UnseenDot
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AppLaunchRoutePolicy
import com.sysatra.core.model.PhotoLibraryAuthStatus
import com.sysatra.feature.albums.AlbumAllAlbumsScreen
import com.sysatra.feature.albums.AlbumsScreen
import com.sysatra.feature.albums.AlbumsTabBadgeViewModel
import com.sysatra.feature.albums.AlbumsViewModel
import com.sysatra.feature.albums.EventAlbumAutoCollectPreviewSheet
import com.sysatra.feature.albums.JoinAlbumByCodeSheet
import com.sysatra.feature.albums.TransferActivityCenterSheet
import com.sysatra.feature.billing.CloudStorageManagementScreen
import com.sysatra.feature.billing.MembershipScreen
import com.sysatra.feature.billing.RechargeScreen
import com.sysatra.feature.billing.RestorePacksScreen
import com.sysatra.feature.common.AmbientStatusBar
import com.sysatra.feature.common.LibraryAccessContext
import com.sysatra.feature.common.LibraryAccessRequiredScreen
import com.sysatra.feature.common.MembershipNavEntryPoint
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.digitization.DigitizationFlowHost
import com.sysatra.feature.digitization.DigitizationFlowLaunch
import com.sysatra.feature.family.FamilyOnboardingScreen
import com.sysatra.feature.people.FaceReviewScreen
import com.sysatra.feature.people.PeopleNamingIntent
import com.sysatra.feature.people.PeopleScreen
import com.sysatra.feature.people.PeopleTabBadgeViewModel
import com.sysatra.feature.people.PersonDetailScreen
import com.sysatra.feature.profile.HiddenPeopleScreen
import com.sysatra.feature.common.TimelineAttentionGate
import com.sysatra.feature.print.PrintScreen
import com.sysatra.feature.profile.AccountDeletionScreen
import com.sysatra.feature.profile.AiSuggestionsHubScreen
import com.sysatra.feature.profile.AlbumCloudSyncSettingsScreen
import com.sysatra.feature.profile.AppLanguageSettingsScreen
import com.sysatra.feature.profile.AppVersionScreen
import com.sysatra.feature.profile.CustomGroupDetailScreen
import com.sysatra.feature.profile.FamilyHomeScreen
import com.sysatra.feature.profile.FirstUseGuidePresentation
import com.sysatra.feature.profile.FirstUseWelcomeSheet
import com.sysatra.feature.profile.GroupsHubScreen
import com.sysatra.feature.profile.HiddenPhotosGateScreen
import com.sysatra.feature.profile.LibraryFeatureGuideMode
import com.sysatra.feature.profile.LibraryFeatureGuideSheet
import com.sysatra.feature.profile.LibraryOrganizingResult
import com.sysatra.feature.profile.LibraryScanSettingsScreen
import com.sysatra.feature.profile.LoginMethodsScreen
import com.sysatra.feature.profile.NotificationsCenterScreen
import com.sysatra.feature.profile.OriginalUploadsPrivacyScreen
import com.sysatra.feature.profile.ProfileFeedbackComposeScreen
import com.sysatra.feature.profile.ProfileFeedbackListScreen
import com.sysatra.feature.profile.ProfileFeedbackThreadScreen
import com.sysatra.feature.profile.ProfileOriginalRequestScreen
import com.sysatra.feature.profile.ProfileScreen
import com.sysatra.feature.profile.ProfileSettingsScreen
import com.sysatra.feature.profile.ProfileTabBadgeViewModel
import com.sysatra.feature.shared.SharedAlbumsScreen
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchTarget
import com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationRoute
import com.sysatra.feature.socialpublish.memoir.ui.MemoirLibraryScreen
import com.sysatra.feature.socialpublish.memoir.ui.MemoirReaderScreen
import com.sysatra.feature.socialpublish.memoir.ui.MemoryTimelineScreen
import com.sysatra.feature.socialpublish.service.SocialDraftOpenRequest
import com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryDetailScreen
import com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryListScreen
import com.sysatra.feature.socialpublish.ui.LongformDraftResumeScreen
import com.sysatra.feature.socialpublish.ui.PublishContextEditorScreen
import com.sysatra.feature.socialpublish.ui.PublishHistoryTabScreen
import com.sysatra.feature.socialpublish.ui.PublishMaterialLibraryScreen
import com.sysatra.feature.socialpublish.ui.SocialDraftEntryRoute
import com.sysatra.feature.socialpublish.ui.SocialPublishHubScreen
import com.sysatra.feature.socialpublish.ui.StylePersonaSettingsScreen
import com.sysatra.feature.socialpublish.ui.questionnaire.StylePersonaQuestionnaireScreen
import com.sysatra.feature.socialpublish.ui.questionnaire.StylePersonaTemplatePickerScreen
import com.sysatra.feature.timeline.FirstUseGuideHandoff
import com.sysatra.feature.timeline.TimelineScreen
import com.sysatra.feature.timeline.TimelineSearchNearbyHandoff
import com.sysatra.feature.timeline.TimelineSearchQueryHandoff
import com.sysatra.feature.wishlist.WishlistDetailScreen
import com.sysatra.feature.wishlist.WishlistDiscoverScreen
import com.sysatra.feature.wishlist.WishlistFollowedListScreen
import com.sysatra.feature.wishlist.WishlistHomeScreen
import com.sysatra.feature.wishlist.WishlistMyCityScreen
import com.sysatra.feature.wishlist.WishlistMyReviewsScreen
import com.sysatra.feature.wishlist.WishlistNotInterestedScreen
import com.sysatra.feature.wishlist.WishlistPublicScreen
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The signed-in app: bottom bar over [MainTab.visibleTabs], the navigation graph, the photo
 * permission gate, the update prompts and the hand-offs other screens leave for the root.
 */
@Composable
internal fun MainTabsScreen(session: SessionViewModel, entryPoint: AppEntryPoint) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when MainTabsScreen leaves composition, for example
    // when the session route moves off MainTabs.
    val scope = rememberCoroutineScope()
    // One controller serves every tab and leaf, and its identity keys the hand-off collectors
    // below, so they start once for this screen.
    val navController = rememberNavController()
    // Held as state so the selected tab and the bar's visibility are recomputed after every
    // navigation.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Walks from the current destination up through its parent graphs and takes the first route
    // that is a tab. It is null before the first entry exists, or when nothing in that chain
    // carries a tab route.
    val tabRoute = backStackEntry?.destination?.hierarchy?.firstOrNull { it.route in MainTab.routeSet }?.route
    // popBackStack's Boolean result is dropped, so a back press with nothing to pop does nothing
    // here.
    val back: () -> Unit = { navController.popBackStack() }
    // Kept as MutableState objects rather than delegated vars, because helper actions and
    // functions such as launchPublishDraft read and write their value directly.
    val timelineSelectionMode = remember { mutableStateOf(false) }
    val showTimelineSearch = remember { mutableStateOf(false) }
    val timelineSearchFromDraftSupplement = remember { mutableStateOf(false) }
    // Remembered without keys, so every destination gets the same callback instance. That is safe
    // only because navController and the state object it captures are themselves remembered for
    // the screen's lifetime.
    val openNearbySearch = remember { OpenTimelineNearbySearchAction2(navController, showTimelineSearch) }
    val openPhotoJump = remember {
        OpenTimelinePhotoJumpAction(navController, showTimelineSearch, timelineSearchFromDraftSupplement)
    }
    val publishTabCoordinator = entryPoint.publishTabCoordinator()
    val deepLinks = entryPoint.pendingAlbumDeepLinkStore()
    val scanNavigation = entryPoint.pendingLibraryScanNavigationStore()
    // Obtained outside the NavHost, so it is not scoped to any back-stack entry. The join sheet at
    // the bottom of the screen drives it.
    val albumsModel: AlbumsViewModel = hiltViewModel()
    val albumsState by albumsModel.uiState.collectAsStateWithLifecycle()
    // null: no join sheet; "": opened by hand; otherwise the code from an invite link.
    var joinCode by remember { mutableStateOf<String?>(null) }
    // Written only by the draft-request collector and read by the social_draft destination, so it
    // must be set before that destination composes.
    var draftRequest by remember { mutableStateOf<SocialDraftOpenRequest?>(null) }
    // Set by the timeline just before it navigates to digitization; that destination renders
    // nothing while this is null.
    var digitizationLaunch by remember { mutableStateOf<DigitizationFlowLaunch?>(null) }
    var showFeatureGuide by remember { mutableStateOf(false) }
    // Null hides the welcome sheet. Update is set by the launch check, and Replay comes from the
    // settings entry.
    var welcomePresentation by remember { mutableStateOf<FirstUseGuidePresentation?>(null) }
    // Draft requests never navigate directly: they go to the coordinator, and the collector in the
    // nav-controller effect consumes them, builds any saved payload and opens social_draft.
    val openDraft: (SocialDraftOpenRequest) -> Unit = publishTabCoordinator::requestOpenSocialDraft
    // Name and emoji are Uri-encoded so spaces, "&" or "?" in them cannot break the query of the
    // questionnaire route, which declares both arguments nullable.
    val openQuestionnaire: (String, String, String) -> Unit = { personaId, name, emoji ->
        navController.navigate("publish_questionnaire/$personaId?identityName=${Uri.encode(name)}&identityEmoji=${Uri.encode(emoji)}")
    }

    // Photo library access gates the Photos tab. The manager is built on the activity, which alone
    // can tell a refused grant (its rationale) from one never asked.
    val permissionManager = remember(context) { PhotoLibraryPermissionManager(context) }
    // Seeded once at first composition. It is refreshed after each permission result and on every
    // resume, so a grant changed in system settings shows once the user comes back.
    var libraryStatus by remember { mutableStateOf(permissionManager.currentStatus()) }
    // The result map is ignored: status is re-read from the manager, and the first index is
    // scheduled only when usable read access now exists. A denial only updates the status.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        libraryStatus = permissionManager.currentStatus()
        if (permissionManager.hasUsableReadAccess()) entryPoint.libraryIndexScheduler().scheduleInitialIndex()
    }
    // Keyed on the launcher, so the action is rebuilt only if the launcher instance changes.
    val requestLibraryAccess = remember(permissionLauncher) {
        RequestPermissionAction2(permissionLauncher, permissionManager)
    }
    val requestMorePhotos = remember(permissionLauncher) {
        RequestAdditionalPhotosAction(permissionLauncher, permissionManager)
    }
    // Built once on the permission manager, which is itself keyed on the context.
    val openAppSettings = remember { OpenAppSettingsAction2(permissionManager) }

    // App update: checked once on entry; the manual check comes from the app version page.
    val repository = entryPoint.repository()
    // Remembered without keys and given the application context, so the controller and its phase
    // survive recomposition and are rebuilt only when this screen re-enters composition.
    val updateController = remember { AppUpdateController(context.applicationContext) }
    val updatePhase by updateController.phase.collectAsStateWithLifecycle()
    // Null means no update to offer, and then none of the update UI at the bottom of the screen
    // renders.
    val updateDecision = remember { mutableStateOf<AppUpdateDecision?>(null) }
    // One flag serves both prompts: it hides the soft dialog, and during a download it also lets a
    // forced update step aside.
    val softUpdateDismissed = remember { mutableStateOf(false) }
    val checkingForUpdate = remember { mutableStateOf(false) }
    val manualNotice = remember { mutableStateOf<AppUpdateManualNotice?>(null) }
    var showDownloadContinues by remember { mutableStateOf(false) }
    var confirmCellularDownload by remember { mutableStateOf(false) }
    // The checking flag is raised before the coroutine starts, so the version page shows its
    // checking state at once. The real manualNotice state is passed, so any notice from this check
    // reaches the dialog at the end of the screen.
    val checkUpdateManually: () -> Unit = {
        checkingForUpdate.value = true
        scope.launch {
            checkForUpdate(context, repository, checkingForUpdate, updateDecision, softUpdateDismissed, manualNotice)
        }
    }

    // Keyed on Unit, so it runs once each time MainTabsScreen enters composition: first the
    // notification prompt, then the welcome decision, then the launch update check.
    LaunchedEffect(Unit) {
        NotificationPermissionPrompt.requestIfNeeded(context)
        // The welcome sheet opens only when both the launch policy and the onboarding store agree;
        // otherwise it is shown only when replayed from settings.
        if (AppLaunchRoutePolicy.shouldAutoPresentWelcomeOnPhotosHome() && entryPoint.onboardingStore().needsFeatureGuide()) {
            welcomePresentation = FirstUseGuidePresentation.Update
        }
        // The launch check shows a found update only; its notices go nowhere.
        checkForUpdate(context, repository, checkingForUpdate, updateDecision, softUpdateDismissed, mutableStateOf(null))
    }
    // Each child launch collects one hand-off stream for as long as this screen is composed. Every
    // collector consumes before acting, so a value that was already taken yields null or false and
    // is skipped.
    LaunchedEffect(navController) {
        launch {
            deepLinks.pending.filterNotNull().collect {
                val link = deepLinks.consume() ?: return@collect
                // The original-requests screen is pushed on top of the album, so back from the
                // inbox lands on that album's detail.
                navController.navigate(albumDetailRoute(link.albumId))
                if (link.openOriginalInbox) navController.navigate("profile_original_requests")
            }
        }
        // A consumed invite code opens the join sheet. Because the code is non-empty, the sheet
        // starts with it filled in and auto-applies it.
        launch { deepLinks.pendingInviteCode.filterNotNull().collect { joinCode = deepLinks.consumeInviteCode() } }
        launch {
            // Only true values pass. Navigation happens only when consume confirms this collector
            // took the request, so one request opens the scan settings at most once.
            scanNavigation.pending.filter { it }.collect {
                if (scanNavigation.consume()) navController.navigate("profile_library_scan")
            }
        }
        launch {
            // Membership navigation events come from their own Hilt entry point and are handed to
            // MainTabFocusCollector together with this nav controller.
            EntryPointAccessors.fromApplication(context.applicationContext, MembershipNavEntryPoint::class.java)
                .membershipNavController().events.collect(MainTabFocusCollector(navController))
        }
        launch {
            publishTabCoordinator.pendingOpenSocialDraft.filterNotNull().collect {
                // Example: a request with only sessionId set has its payload rebuilt from history,
                // while one carrying mediaIds or a resume payload is used as it arrived.
                val request = publishTabCoordinator.consumeOpenSocialDraft() ?: return@collect
                // A request with only a session id (a draft row, "continue edit", photos added to the
                // current draft) opens that session's saved draft.
                val saved = request.sessionId?.takeIf { request.mediaIds == null && request.resumePayload == null }
                    ?.let { entryPoint.captionPublishHistoryResumeBuilder().buildPayload(it) }
                // Back on the main thread after the payload's database reads.
                withContext(Dispatchers.Main.immediate) {
                    // The request is stored before navigating, so social_draft reads it when it
                    // composes. With launchSingleTop, an editor already on top recomposes with the
                    // new request instead of stacking a second one.
                    draftRequest = saved?.let { request.copy(resumePayload = it) } ?: request
                    navController.navigate("social_draft") { launchSingleTop = true }
                }
            }
        }
    }

    // On every resume: library sync and outbox drains, items shared into the app, indexing.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Runs synchronously in order on each resume: status refresh, update controller notice,
        // index scheduling, then two coroutines that run independently of each other.
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            libraryStatus = permissionManager.currentStatus()
            updateController.onPermissionReturned()
            entryPoint.libraryIndexScheduler().scheduleOnResume()
            scope.launch {
                // A failure anywhere in the resume sync is dropped here instead of escaping the
                // composition scope. Nothing retries it until the next resume.
                runCatching {
                    resumeLibrarySync(
                        entryPoint.printOrderReconciliationService(),
                        entryPoint.albumSyncScheduler(),
                        entryPoint.sceneTopologyDrainScheduler(),
                        entryPoint.personTagDrainScheduler(),
                        entryPoint.originalUploadService(),
                        entryPoint.albumSyncService(),
                        entryPoint.timelineRepository(),
                    )
                }
            }
            scope.launch {
                // Shared items go one way only: caption media open a publish draft, otherwise a
                // print share opens the Print tab, and only while that feature is enabled.
                val shared = entryPoint.shareOutboxConsumer().consume()
                if (shared.captionMediaIds.isNotEmpty()) {
                    launchPublishDraft(
                        entryPoint.socialDraftPublishTabLauncher(),
                        shared.captionMediaIds,
                        {},
                        navController,
                        timelineSelectionMode,
                        showTimelineSearch,
                    )
                } else if (shared.printCount > 0 && PrintSurfaceFeature.isEnabled()) {
                    navController.openMainTab(MainTab.Print.route)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The ObserverDisposable returned here is the effect's result, so its dispose runs when
        // the owner changes or the screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Each badge flow is collected from its own Hilt view model, so the bar's dots follow their
    // state without any work in this screen.
    val albumsUnseen by hiltViewModel<AlbumsTabBadgeViewModel>().hasUnseen.collectAsStateWithLifecycle()
    val peopleUnseen by hiltViewModel<PeopleTabBadgeViewModel>().hasUnseen.collectAsStateWithLifecycle()
    val profilePending by hiltViewModel<ProfileTabBadgeViewModel>().hasPending.collectAsStateWithLifecycle()
    // Rebuilt on every recomposition, because stringResource must be called in composition and the
    // badge values change.
    val tabs = MainTab.visibleTabs().map { tab ->
        SysaTraTabItem(
            route = tab.route,
            label = stringResource(tab.labelRes),
            icon = tab.icon,
            selectedIcon = tab.selectedIcon,
            showBadgeDot = when (tab) {
                // People opens from the Albums screen, so unseen people also put a dot on the
                // Albums tab.
                MainTab.Albums -> albumsUnseen || peopleUnseen
                MainTab.Profile -> profilePending
                else -> false
            },
        )
    }
    // The bar's visibility is decided entirely by MainTabBottomBarPolicy from these four inputs.
    // Any change in them, including opening search or selection mode in the timeline, recomposes
    // and asks the policy again.
    val showBottomBar = MainTabBottomBarPolicy.shouldShow(
        matchingTabRoute = tabRoute,
        leafRoute = backStackEntry?.destination?.route,
        timelineSelectionMode = timelineSelectionMode.value,
        showTimelineSearch = showTimelineSearch.value,
    )

    val scanProgress by entryPoint.libraryScanProgressStore().progress.collectAsStateWithLifecycle()
    // While the turbo scan covers the timeline, the screen stays on and indexing knows the timeline is covered.
    if (scanProgress.isTurboActive) {
        // Window is null when the composition's context is not an Activity. Keep-screen-on is then
        // skipped, but the attention flag is still set.
        val window = (LocalContext.current as? android.app.Activity)?.window
        // Because the effect sits inside the isTurboActive check, it leaves composition when the
        // turbo scan ends, and that runs onDispose. A window change also disposes it and runs it
        // again.
        DisposableEffect(window) {
            window?.let(entryPoint.turboScanController()::keepScreenOn)
            // A global flag, set to true on entry; the disposable created next is what accompanies
            // it for the rest of this effect's life.
            TimelineAttentionGate.isCoveredByOrganizing = true
            val screenOn = WindowFlagDisposable(window)
            val covered = TimelineAttentionDisposable()
            onDispose {
                screenOn.dispose()
                covered.dispose()
            }
        }
    }
    // Opened by tapping the ambient status bar above the tabs, and closed only through the sheet's
    // own dismiss.
    var showTransferCenter by remember { mutableStateOf(false) }
    if (showTransferCenter) {
        TransferActivityCenterSheet(onDismiss = { showTransferCenter = false })
    }
    // Everything after the Scaffold inside this Box composes above the navigation host, in the
    // order it is written.
    Box(modifier = Modifier.fillMaxSize()) {
        // With zero content insets, the inner padding carries only the bottom bar's height, and
        // destinations handle the system bars themselves.
        Scaffold(
            containerColor = SysaTraColors.background,
            contentWindowInsets = WindowInsets(0),
            bottomBar = {
                if (showBottomBar) Column {
                    // The status bar shares the bottom bar's visibility, so it disappears wherever
                    // the tab bar is hidden.
                    AmbientStatusBar(scanProgress = scanProgress, onClick = { showTransferCenter = true })
                    NavigationBar(containerColor = SysaTraColors.surface) {
                        tabs.forEach { item ->
                            val selected = item.route == tabRoute
                            // An item is selected only when its route equals tabRoute. While
                            // tabRoute is null, no item shows as selected.
                            NavigationBarItem(
                                selected = selected,
                                onClick = { navController.openMainTab(item.route) },
                                icon = {
                                    BadgedBox(badge = { if (item.showBadgeDot) UnseenDot() }) {
                                        // The icon has no description because the item's text
                                        // label beside it names the tab.
                                        Icon(if (selected) item.selectedIcon else item.icon, contentDescription = null)
                                    }
                                },
                                label = { Text(item.label) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = MainTab.Photos.route,
                modifier = Modifier.padding(padding),
            ) {
                // The permission gate lives inside the Photos destination, so the other tabs still
                // work without photo access.
                composable(MainTab.Photos.route) {
                    // Example: Authorized or Limited shows the timeline; any other status, such as
                    // a refusal, shows the access screen with its request and settings actions.
                    val usable = libraryStatus == PhotoLibraryAuthStatus.Authorized ||
                        libraryStatus == PhotoLibraryAuthStatus.Limited
                    if (usable) {
                        // Search visibility and its draft-supplement flag are held here rather
                        // than in the timeline, so other destinations can open search before
                        // Photos composes.
                        TimelineScreen(
                            showSearch = showTimelineSearch.value,
                            onShowSearchChange = { showTimelineSearch.value = it },
                            searchFromDraftSupplement = timelineSearchFromDraftSupplement.value,
                            onSelectionModeChange = { timelineSelectionMode.value = it },
                            onRequestAdditionalPhotos = requestMorePhotos,
                            onOpenDigitization = {
                                digitizationLaunch = it
                                navController.navigate("digitization")
                            },
                            onNavigateToDraftEditor = {
                                // Undispatched: the Publish tab opens before the draft request's collector
                                // pushes the editor, so its popUpTo doesn't pop the editor.
                                scope.launch(start = CoroutineStart.UNDISPATCHED) { selectPublishTab(publishTabCoordinator, navController) }
                            },
                            onNavigateToSocialPublish = { navController.navigate("publish_hub") },
                        )
                    } else {
                        // Granting access from here returns through the shared launcher, which
                        // refreshes the status and swaps this screen for the timeline.
                        LibraryAccessRequiredScreen(
                            status = libraryStatus,
                            context = LibraryAccessContext.PhotosTab,
                            onRequestPermission = requestLibraryAccess,
                            onOpenSettings = openAppSettings,
                        )
                    }
                }
                composable(MainTab.Albums.route) {
                    // People opens through homeRoute() with no naming cluster, so its optional
                    // argument stays null.
                    AlbumsScreen(
                        onNavigateToAlbumDetail = { navController.navigate(albumDetailRoute(it.id)) },
                        onNavigateToAllAlbums = { navController.navigate("albums_all") },
                        onNavigateToSharedAlbums = { navController.navigate("shared_albums") },
                        onNavigateToPeople = { navController.navigate(PeopleNamingIntent.homeRoute()) },
                    )
                }
                composable(MainTab.Wishlist.route) {
                    // onUpgrade goes through openProfileBilling, which pushes membership on the
                    // current stack without popping, so back returns to the wishlist.
                    WishlistHomeScreen(
                        onOpenWishlist = { navController.navigate("wishlist_detail/$it") },
                        onOpenDiscover = { navController.navigate("wishlist_discover") },
                        onOpenFollowed = { navController.navigate("wishlist_followed") },
                        onOpenMyCity = { navController.navigate("wishlist_my_city") },
                        onOpenMyReviews = { navController.navigate("wishlist_reviews") },
                        onOpenNotInterested = { navController.navigate("wishlist_not_interested") },
                        onOpenPublic = { id -> navController.navigate("wishlist_public/$id") },
                        onUpgrade = { navController.openProfileBilling("profile_membership") },
                    )
                }
                // The destination always exists, but the shared-print hand-off opens it only while
                // PrintSurfaceFeature is enabled.
                composable(MainTab.Print.route) { PrintScreen() }
                composable(MainTab.Publish.route) {
                    // The timeline pick leaves its request on the coordinator before switching
                    // tabs. Photos is the start destination, so openMainTab pops to it without
                    // restoring a saved stack.
                    PublishHistoryTabScreen(
                        onNavigateToTimelinePick = {
                            publishTabCoordinator.requestOpenTimelineSocialPick()
                            navController.openMainTab(MainTab.Photos.route)
                        },
                        onNavigateToPersonas = { navController.navigate("publish_personas") },
                        onOpenShortPostDetail = { navController.navigate("publish_caption/$it") },
                        onOpenLongformDraft = { navController.navigate("publish_longform/$it") },
                        onNavigateToDraftEditor = { openDraft(SocialDraftOpenRequest(sessionId = it)) },
                        onOpenCaptionHistory = { navController.navigate("publish_captions") },
                    )
                }
                composable(MainTab.Profile.route) {
                    // Entering an invite code by hand sets joinCode to "", which opens the join
                    // sheet empty and without auto-apply.
                    ProfileScreen(
                        onNavigateToFamilyMembers = { navController.navigate("profile_family") },
                        onNavigateToCustomGroups = { navController.navigate("profile_groups") },
                        onNavigateToCreateFamily = { navController.navigate("profile_create_family") },
                        onNavigateToEnterInviteCode = { joinCode = "" },
                        onNavigateToNotifications = { navController.navigate("profile_notifications") },
                        onNavigateToOriginalRequests = { navController.navigate("profile_original_requests") },
                        onNavigateToMembership = { navController.openProfileBilling("profile_membership") },
                        onNavigateToRecharge = { navController.openProfileBilling("profile_recharge") },
                        onNavigateToSettings = { navController.navigate("profile_settings") },
                    )
                }

                // AlbumDetailViewModel reads albumId from the back-stack entry, so the destination
                // passes only callbacks.
                composable(ALBUM_DETAIL_ROUTE, listOf(navArgument("albumId") { type = NavType.StringType })) {
                    AlbumDetailRoute(
                        onNavigateBack = back,
                        onSelectPhotos = { ids ->
                            scope.launch {
                                // Chosen album photos open a publish draft through the same
                                // launcher the share outbox uses.
                                launchPublishDraft(entryPoint.socialDraftPublishTabLauncher(), ids, {}, navController, timelineSelectionMode, showTimelineSearch)
                            }
                        },
                        onNearbySearch = openNearbySearch,
                        onJumpToTimeline = openPhotoJump,
                        onOriginalRequests = { navController.navigate("profile_original_requests") },
                    )
                }
                composable("albums_all") {
                    AlbumAllAlbumsScreen(
                        onNavigateBack = back,
                        onNavigateToAlbumDetail = { navController.navigate(albumDetailRoute(it.id)) },
                    )
                }
                composable("shared_albums") {
                    SharedAlbumsScreen(onBack = back, onNavigateToAlbumDetail = { navController.navigate(albumDetailRoute(it)) })
                }
                // The naming argument is nullable with a null default, so both homeRoute() and
                // homeRoute(clusterId) resolve to this one destination.
                composable(
                    PeopleNamingIntent.HOME_ROUTE,
                    listOf(
                        navArgument(PeopleNamingIntent.NAV_ARG) {
                            type = NavType.StringType
                            nullable = true
                            defaultValue = null
                        },
                    ),
                ) { entry ->
                    PeopleScreen(
                        namingClusterId = PeopleNamingIntent.take(entry.arguments?.getString(PeopleNamingIntent.NAV_ARG)),
                        onNavigateBack = back,
                        onOpenPerson = { navController.navigate("person_detail/${Uri.encode(it)}") },
                        onOpenFaceReview = { navController.navigate("people_face_review") },
                    )
                }
                composable("person_detail/{displayName}") {
                    // A chosen group becomes a search query hand-off followed by a search opened
                    // on Photos.
                    PersonDetailScreen(
                        onNavigateBack = back,
                        onPhotosSelected = { openDraft(SocialDraftOpenRequest(mediaIds = it)) },
                        onGroupSelected = {
                            TimelineSearchQueryHandoff.request(it)
                            openNearbySearch()
                        },
                    )
                }
                composable("profile_hidden_people") { HiddenPeopleScreen(onNavigateBack = back) }
                composable("people_face_review") {
                    // Naming from review reopens the People route with that cluster's id as its
                    // argument.
                    FaceReviewScreen(onNavigateBack = back, onOpenNaming = { navController.navigate(PeopleNamingIntent.homeRoute(it)) })
                }
                // A missing argument becomes "" through orEmpty rather than null.
                composable("wishlist_detail/{wishlistId}") { entry ->
                    WishlistDetailScreen(
                        wishlistId = entry.arguments?.getString("wishlistId").orEmpty(),
                        onNavigateBack = back,
                        onUpgrade = { navController.openProfileBilling("profile_membership") },
                    )
                }
                composable("wishlist_public/{wishlistId}") { entry ->
                    WishlistPublicScreen(
                        wishlistId = entry.arguments?.getString("wishlistId").orEmpty(),
                        onNavigateBack = back,
                        onOpenWishlist = { navController.navigate("wishlist_detail/$it") },
                        onOpenFollowed = { navController.navigate("wishlist_followed") },
                    )
                }
                composable("wishlist_discover") {
                    WishlistDiscoverScreen(onBack = back, onOpenPublic = { navController.navigate("wishlist_public/$it") })
                }
                composable("wishlist_followed") {
                    WishlistFollowedListScreen(onBack = back, onOpenPublic = { navController.navigate("wishlist_public/$it") })
                }
                composable("wishlist_my_city") { WishlistMyCityScreen(onBack = back) }
                composable("wishlist_reviews") { WishlistMyReviewsScreen(onBack = back) }
                composable("wishlist_not_interested") { WishlistNotInterestedScreen(onBack = back) }
                composable("digitization") {
                    // Without a stored launch the destination stays blank, and the only way out is
                    // back.
                    digitizationLaunch?.let { DigitizationFlowHost(launch = it, onDismiss = back) }
                }

                composable("social_draft") {
                    val request = draftRequest
                    // Every search target becomes a hand-off read by the timeline: place names and
                    // text as queries, Nearby as coordinates. The draft-supplement flag is then
                    // set, and search opens on Photos.
                    SocialDraftEntryRoute(
                        mediaIds = request?.mediaIds,
                        resumePayload = request?.resumePayload,
                        longformResume = publishTabCoordinator.consumeLongformResume(),
                        onDismiss = back,
                        onSearchTarget = { target ->
                            when (target) {
                                is SocialDraftSupplementSearchTarget.PlaceQuery -> TimelineSearchQueryHandoff.request(target.placeName)
                                is SocialDraftSupplementSearchTarget.TextQuery -> TimelineSearchQueryHandoff.request(target.query)
                                is SocialDraftSupplementSearchTarget.Nearby ->
                                    TimelineSearchNearbyHandoff.request(target.latitude, target.longitude)
                            }
                            timelineSearchFromDraftSupplement.value = true
                            openNearbySearch()
                        },
                    )
                }
                composable("publish_personas") {
                    // Editing a persona's context opens the persona-specific route; the second
                    // callback argument is unused.
                    StylePersonaSettingsScreen(
                        onNavigateBack = back,
                        onEditPersonaContext = { personaId, _ -> navController.navigate("publish_context/$personaId") },
                        onCreateFromTemplate = { navController.navigate("publish_templates") },
                    )
                }
                composable("publish_templates") {
                    // The picker pops itself before pushing the context editor, so back from the
                    // editor lands on the personas list, not the picker.
                    StylePersonaTemplatePickerScreen(
                        onNavigateBack = back,
                        onCustom = { navController.navigate("publish_questionnaire/new") },
                        onCreated = { persona, edit ->
                            back()
                            if (edit) navController.navigate("publish_context/${persona.id}")
                        },
                    )
                }
                // This route and the bare publish_context differ only in where the persona comes
                // from: the path argument here, or the active persona there.
                composable("publish_context/{personaId}") { entry ->
                    PublishContextEditorScreen(
                        personaId = entry.arguments?.getString("personaId"),
                        resolveActivePersona = false,
                        onNavigateBack = back,
                        onOpenQuestionnaire = openQuestionnaire,
                    )
                }
                // Both query arguments default to null, so "publish_questionnaire/new" from the
                // template picker matches with no identity, while openQuestionnaire fills both.
                composable(
                    "publish_questionnaire/{personaId}?identityName={identityName}&identityEmoji={identityEmoji}",
                    listOf("identityName", "identityEmoji").map { navArgument(it) { type = NavType.StringType; nullable = true; defaultValue = null } },
                ) {
                    // Finishing and backing out both just pop the questionnaire.
                    StylePersonaQuestionnaireScreen(onNavigateBack = back, onFinished = back)
                }
                composable("publish_captions") {
                    CaptionPublishHistoryListScreen(onNavigateBack = back, onOpenDetail = { navController.navigate("publish_caption/$it") })
                }
                // Continue edit sends only a session id, so the draft collector rebuilds that
                // session's saved payload before opening the editor.
                composable("publish_caption/{sessionId}") { entry ->
                    CaptionPublishHistoryDetailScreen(
                        sessionId = entry.arguments?.getString("sessionId").orEmpty(),
                        onNavigateBack = back,
                        onContinueEdit = { openDraft(SocialDraftOpenRequest(sessionId = it)) },
                    )
                }
                composable("publish_longform/{draftToken}") { entry ->
                    LongformDraftResumeScreen(draftToken = entry.arguments?.getString("draftToken").orEmpty(), onNavigateBack = back)
                }
                composable("publish_hub") {
                    // The context entry here uses the bare route, which resolves the active
                    // persona.
                    SocialPublishHubScreen(
                        onNavigateBack = back,
                        onNavigateToPublishContext = { navController.navigate("publish_context") },
                        onNavigateToStylePersonas = { navController.navigate("publish_personas") },
                        onNavigateToMemoirTimeline = { navController.navigate("memoir_timeline") },
                        onNavigateToMemoirCreate = { navController.navigate("memoir_create") },
                        onNavigateToMemoirDrafts = { navController.navigate("memoir_library") },
                        onNavigateToMaterialLibrary = { navController.navigate("publish_material_library") },
                        onComposeWithMediaIds = { openDraft(SocialDraftOpenRequest(mediaIds = it)) },
                    )
                }
                composable("publish_context") {
                    PublishContextEditorScreen(
                        personaId = null,
                        resolveActivePersona = true,
                        onNavigateBack = back,
                        onOpenQuestionnaire = openQuestionnaire,
                    )
                }
                composable("publish_material_library") { PublishMaterialLibraryScreen(onDone = back) }
                composable("memoir_timeline") { MemoryTimelineScreen(onNavigateBack = back) }
                composable("memoir_create") {
                    // onOpenSettings is wired to a no-op, so that action does nothing from this
                    // screen.
                    MemoirGenerationRoute(
                        onBack = back,
                        onOpenSettings = {},
                        onOpenPaywall = { navController.openProfileBilling("profile_membership") },
                        onOpenLibraryRecord = { navController.navigate("memoir_reader/$it") },
                    )
                }
                composable("memoir_library") {
                    MemoirLibraryScreen(onNavigateBack = back, onOpenRecord = { navController.navigate("memoir_reader/$it") })
                }
                composable("memoir_reader/{recordId}") {
                    // A request carrying only longformResume has no sessionId, so the collector
                    // passes it through without rebuilding a payload.
                    MemoirReaderScreen(onNavigateBack = back, onContinueEditing = { openDraft(SocialDraftOpenRequest(longformResume = it)) })
                }

                composable("profile_membership") {
                    // The skuId goes into the restore-packs query. Routes opened without it still
                    // match, with skuId null.
                    MembershipScreen(
                        onNavigateBack = back,
                        onNavigateToCloudStorage = { navController.navigate("profile_cloud_storage") },
                        onNavigateToRestorePacks = { navController.navigate("profile_restore_packs?skuId=$it") },
                    )
                }
                composable("profile_recharge") {
                    RechargeScreen(onNavigateBack = back, onNavigateToMembership = { navController.openProfileBilling("profile_membership") })
                }
                // Declared nullable with a null default so that "profile_restore_packs" with no
                // query also resolves here.
                composable(
                    "profile_restore_packs?skuId={skuId}",
                    listOf(navArgument("skuId") { type = NavType.StringType; nullable = true; defaultValue = null }),
                ) { RestorePacksScreen(onNavigateBack = back) }
                composable("profile_cloud_storage") {
                    CloudStorageManagementScreen(
                        onNavigateBack = back,
                        onNavigateToUpgrade = { navController.openProfileBilling("profile_membership") },
                        onNavigateToOriginalCleanup = { navController.navigate("profile_original_uploads") },
                    )
                }
                composable("profile_family") {
                    // The session is told about leaving the family before this screen pops, so the
                    // session's state changes first.
                    FamilyHomeScreen(
                        onBack = back,
                        onOpenPrivacy = { navController.navigate("profile_original_uploads") },
                        onFamilyLeft = { session.onFamilyLeft(); back() },
                        onInvite = { name, code ->
                            scope.launch { runFamilyInviteShare(entryPoint.familyInviteShareService(), context, name, code) }
                        },
                    )
                }
                composable("profile_create_family") {
                    // The create-only variant of the onboarding screen reports a ready family to
                    // the session, then pops back to Profile.
                    FamilyOnboardingScreen(
                        repository = repository,
                        onFamilyReady = { session.onFamilyReady(it); back() },
                        onError = session::setError,
                        createOnly = true,
                        onBack = back,
                    )
                }
                composable("profile_groups") {
                    // Album shortcuts open album detail by id; the second callback argument is
                    // unused.
                    GroupsHubScreen(
                        onNavigateBack = back,
                        onNavigateToGroup = { navController.navigate("profile_group/$it") },
                        onNavigateToMembership = { navController.openProfileBilling("profile_membership") },
                        onNavigateToAlbum = { albumId, _ -> navController.navigate(albumDetailRoute(albumId)) },
                    )
                }
                composable("profile_group/{groupId}") {
                    CustomGroupDetailScreen(
                        onNavigateBack = back,
                        onShareInvite = { name, code ->
                            scope.launch { runFamilyInviteShare(entryPoint.familyInviteShareService(), context, name, code) }
                        },
                    )
                }
                composable("profile_notifications") { NotificationsCenterScreen(onNavigateBack = back) }
                // Both back and close simply pop this screen.
                composable("profile_original_requests") { ProfileOriginalRequestScreen(onNavigateBack = back, onClose = back) }
                composable("profile_original_uploads") { OriginalUploadsPrivacyScreen(onNavigateBack = back) }
                composable("profile_settings") {
                    // Signing out goes straight to the session, which changes the route above this
                    // screen and removes the whole tab shell.
                    ProfileSettingsScreen(
                        onNavigateBack = back,
                        onSignOut = session::signOut,
                        onNavigateToHiddenPhotos = { navController.navigate("profile_hidden_photos") },
                        onNavigateToHiddenPeople = { navController.navigate("profile_hidden_people") },
                        onNavigateToLibraryScan = { navController.navigate("profile_library_scan") },
                        onNavigateToAlbumCloudSync = { navController.navigate("profile_album_cloud_sync") },
                        onNavigateToLoginMethods = { navController.navigate("profile_login_methods") },
                        onNavigateToLanguage = { navController.navigate("profile_language") },
                        onNavigateToAiSuggestions = { navController.navigate("profile_ai_suggestions") },
                        onNavigateToAccountDeletion = { navController.navigate("profile_account_deletion") },
                        onNavigateToFeedback = { navController.navigate("profile_feedback") },
                        onReplayFeatureGuide = { welcomePresentation = FirstUseGuidePresentation.Replay },
                        onNavigateToAppVersion = { navController.navigate("profile_app_version") },
                        appVersionLabel = appVersionName(context),
                        versionName = appVersionName(context),
                    )
                }
                composable("profile_hidden_photos") { HiddenPhotosGateScreen(onNavigateBack = back) }
                composable("profile_library_scan") {
                    // Each organizing result maps to a tab switch or a push. Wishlist and Photos
                    // use openMainTab, while memoir and People are pushed onto the current stack.
                    LibraryScanSettingsScreen(
                        onNavigateBack = back,
                        onOpenOrganizingResult = { result ->
                            when (result) {
                                LibraryOrganizingResult.Wishlist -> navController.openMainTab(MainTab.Wishlist.route)
                                LibraryOrganizingResult.Memoir -> navController.navigate("memoir_timeline")
                                LibraryOrganizingResult.People -> navController.navigate(PeopleNamingIntent.homeRoute())
                                // The search flag is raised before switching, so Photos composes
                                // with search already open.
                                LibraryOrganizingResult.Search -> {
                                    showTimelineSearch.value = true
                                    navController.openMainTab(MainTab.Photos.route)
                                }
                                LibraryOrganizingResult.Duplicates -> navController.openMainTab(MainTab.Photos.route)
                            }
                        },
                    )
                }
                composable("profile_album_cloud_sync") { AlbumCloudSyncSettingsScreen(onNavigateBack = back) }
                composable("profile_login_methods") { LoginMethodsScreen(onNavigateBack = back) }
                composable("profile_language") { AppLanguageSettingsScreen(onNavigateBack = back) }
                composable("profile_ai_suggestions") {
                    AiSuggestionsHubScreen(onNavigateBack = back, onNavigateToAlbum = { albumId, _ -> navController.navigate(albumDetailRoute(albumId)) })
                }
                composable("profile_account_deletion") {
                    // A completed deletion reuses the sign-out path on the session.
                    AccountDeletionScreen(onNavigateBack = back, onAccountDeleted = session::signOut)
                }
                composable("profile_feedback") {
                    ProfileFeedbackListScreen(
                        onNavigateBack = back,
                        onCompose = { navController.navigate("profile_feedback_compose") },
                        onOpenThread = { navController.navigate("profile_feedback_thread/$it") },
                    )
                }
                composable("profile_feedback_compose") {
                    ProfileFeedbackComposeScreen(appVersionLabel = appVersionName(context), onNavigateBack = back)
                }
                composable("profile_feedback_thread/{feedbackId}") { ProfileFeedbackThreadScreen(onNavigateBack = back) }
                composable("profile_app_version") {
                    // The checking flag and the manual check are the same state the update
                    // machinery at the top of the screen uses, so this page reflects checks
                    // started here.
                    AppVersionScreen(
                        versionName = appVersionName(context),
                        isChecking = checkingForUpdate.value,
                        onCheckForUpdate = checkUpdateManually,
                        onNavigateBack = back,
                    )
                }
            }
        }

        // The preview sheet shows whenever the coordinator holds a request. Dismissing it
        // dismisses every cohort in the request before clearing that request by id.
        val eventCollect = entryPoint.eventAlbumAutoCollectCoordinator()
        eventCollect.previewRequest.collectAsStateWithLifecycle().value?.let { request ->
            EventAlbumAutoCollectPreviewSheet(
                request = request,
                onConfirm = { confirmations ->
                    confirmations.forEach { eventCollect.confirmPreview(it.albumId, it.selectedIds, it.unselectedIds, it.deferredIds) }
                },
                onDismiss = {
                    request.cohorts.forEach { eventCollect.dismissPreview(it.albumId) }
                    eventCollect.clearPreviewRequest(request.id)
                },
            )
        }
        // A non-empty code came from an invite link and is filled in and auto-applied; "" opens an
        // empty sheet, and initialCode is then null.
        joinCode?.let { code ->
            JoinAlbumByCodeSheet(
                invite = albumsState.joinInvite,
                dismissible = true,
                initialCode = code.ifEmpty { null },
                onDismiss = {
                    albumsModel.resetJoinInvite()
                    joinCode = null
                },
                onResolve = { input ->
                    albumsModel.resolveJoinInvite(input) { album ->
                        joinCode = null
                        // The sheet is closed before navigating, so the album detail opens without
                        // the sheet above it.
                        navController.navigate(albumDetailRoute(album.id))
                    }
                },
                onApplyFamily = { message -> albumsModel.applyJoinInvite(message) { joinCode = null } },
                onCancelPending = CancelPendingJoinInviteAction(albumsModel),
                onClearError = ClearJoinInviteErrorAction(albumsModel),
                onConfigChange = albumsModel::updateJoinAlbumConfig,
                onRetry = {
                    albumsModel.confirmJoinAlbumConfig { album ->
                        joinCode = null
                        // A retry after editing the join config ends the same way as a resolved
                        // invite: the sheet closes and the album opens.
                        navController.navigate(albumDetailRoute(album.id))
                    }
                },
                autoApply = code.isNotEmpty(),
            )
        }
        // Choosing clears the sheet at once and marks the guide handled in the background. Only a
        // non-null destination hands off to the timeline and opens Photos.
        welcomePresentation?.let { presentation ->
            FirstUseWelcomeSheet(
                presentation = presentation,
                onChoose = { destination ->
                    welcomePresentation = null
                    scope.launch { entryPoint.onboardingStore().markFeatureGuideHandled() }
                    if (destination != null) {
                        FirstUseGuideHandoff.request(destination)
                        navController.openMainTab(MainTab.Photos.route)
                    }
                },
                onDetails = { showFeatureGuide = true },
            )
        }
        if (showFeatureGuide) {
            // Dismiss and prepare both only hide the guide sheet.
            LibraryFeatureGuideSheet(
                mode = LibraryFeatureGuideMode.Replay,
                onDismiss = { showFeatureGuide = false },
                onPrepare = { showFeatureGuide = false },
            )
        }

        // Nothing about updates renders until a check stores a decision.
        updateDecision.value?.let { decision ->
            // A failed install is offered again without a new download; on cellular data the
            // download asks first.
            val startDownload: () -> Unit = {
                when {
                    (updatePhase as? AppUpdatePhase.Failed)?.reason == AppUpdateFailure.Install -> updateController.retryInstall()
                    // Branch order matters. For example, a phase that Failed with reason Install,
                    // while on cellular, retries the install with no cellular prompt, because the
                    // first branch wins.
                    isOnCellularNetwork(context) -> confirmCellularDownload = true
                    else -> updateController.start(decision, scope)
                }
            }
            // Continuing from the cellular prompt starts the same download that the non-cellular
            // branch starts directly.
            if (confirmCellularDownload) {
                AppUpdateCellularDialog(
                    decision = decision,
                    onContinue = {
                        confirmCellularDownload = false
                        updateController.start(decision, scope)
                    },
                    onCancel = { confirmCellularDownload = false },
                )
            }
            val openInstallSettings = { context.startActivity(updateController.permissionSettingsIntent()) }
            // An install happens only in ReadyToInstall with a token the controller exchanges for
            // an intent. If starting that intent throws, the install is marked failed, and the
            // next download tap retries the install.
            val install = {
                val token = (updatePhase as? AppUpdatePhase.ReadyToInstall)?.token
                val intent = token?.let(updateController::takeInstallIntent)
                if (intent != null) runCatching { context.startActivity(intent) }.onFailure { updateController.markInstallFailed() }
            }
            // Example: a forced update whose download the user left with "continue in app" has the
            // dismissed flag set while Downloading, so nothing shows. Once the phase leaves
            // Downloading, the forced screen returns.
            if (decision.force && !(softUpdateDismissed.value && updatePhase is AppUpdatePhase.Downloading)) {
                AppUpdateForceScreen(
                    decision = decision,
                    phase = updatePhase,
                    onExit = { finishHostActivity(context) },
                    onContinueInApp = {
                        softUpdateDismissed.value = true
                        showDownloadContinues = true
                    },
                    onDownload = startDownload,
                    onCancelDownload = updateController::cancel,
                    onOpenInstallSettings = openInstallSettings,
                    onInstall = install,
                )
            } else if (!decision.force && !softUpdateDismissed.value) {
                // Later hides the soft dialog, and the continues notice appears only if a download
                // is running at that moment.
                AppUpdateSoftDialog(
                    decision = decision,
                    phase = updatePhase,
                    onLater = {
                        softUpdateDismissed.value = true
                        showDownloadContinues = updatePhase is AppUpdatePhase.Downloading
                    },
                    onDownload = startDownload,
                    onCancelDownload = updateController::cancel,
                    onOpenInstallSettings = openInstallSettings,
                    onInstall = install,
                )
            }
        }
        if (showDownloadContinues) {
            // Viewing progress clears the dismissed flag, so the soft dialog or forced screen
            // shows the running download again.
            AppUpdateDownloadContinuesDialog(
                onDismiss = { showDownloadContinues = false },
                onViewProgress = {
                    showDownloadContinues = false
                    softUpdateDismissed.value = false
                },
            )
        }
        // Only the manual check passes this state, so these notices appear after a check started
        // from the version page.
        manualNotice.value?.let { notice ->
            AppUpdateManualNoticeDialog(notice = notice, onDismiss = { manualNotice.value = null })
        }
    }
}

/**
 * Any failure to read package info yields "", as does a null versionName.
 */
private fun appVersionName(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
