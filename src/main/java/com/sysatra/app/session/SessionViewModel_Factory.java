/*
 * Assembles a SessionViewModel from twenty-six collaborators covering auth tokens and session
 * events, onboarding, push registration, album and tag sync, original uploads, inbox counts,
 * widgets, transfer policy, billing entitlements and the timeline. The factory keeps one provider
 * per collaborator, set up through create(); get() asks every provider for a value and passes all
 * of them, in one fixed order, to newInstance, which calls the SessionViewModel constructor.
 * newInstance can also be called on its own with objects already in hand, bypassing the providers.
 * Apart from the stored providers the factory keeps no state, so separate get() calls do not
 * depend on each other.
 */
package com.sysatra.app.session;

import android.content.Context;

import com.sysatra.app.push.PushTokenRegistrar;
import com.sysatra.app.sync.PersonTagDrainScheduler;
import com.sysatra.app.sync.SceneTopologyDrainScheduler;
import com.sysatra.core.datastore.AuthSessionEventStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.OnboardingStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.albums.AlbumShareUploadProgressReconciler;
import com.sysatra.feature.albums.RollingAlbumEnsureService;
import com.sysatra.feature.albums.SystemAlbumImportReconciler;
import com.sysatra.feature.albums.WidgetFeedCoordinator;
import com.sysatra.feature.common.BillingEntitlementCache;
import com.sysatra.feature.common.TransferNetworkPolicyStore;
import com.sysatra.feature.shared.AlbumMembershipRehydrateService;
import com.sysatra.feature.shared.AlbumSyncScheduler;
import com.sysatra.feature.shared.ContentIdentityNamespaceMigration;
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator;
import com.sysatra.feature.shared.FamilyPendingJoinSync;
import com.sysatra.feature.shared.InboxPendingCountStore;
import com.sysatra.feature.shared.OriginalRequestSync;
import com.sysatra.feature.shared.OriginalUploadService;
import com.sysatra.feature.shared.ShareUploadAmbientLifecycle;
import com.sysatra.feature.socialpublish.service.StylePersonaSyncService;
import com.sysatra.feature.timeline.TimelineRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionViewModel_Factory implements Factory<SessionViewModel> {
  /**
   * Holding providers rather than objects defers resolving each dependency until get() runs, so
   * building the factory does no work and cannot fail because of a dependency.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * AppOpenReporter also takes an AuthTokenStore, so whether it and the view model see the same
   * store depends on how that binding is scoped, not on this factory.
   */
  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<AuthSessionEventStore> sessionEventStoreProvider;

  private final Provider<OnboardingStore> onboardingStoreProvider;

  private final Provider<PushTokenRegistrar> pushTokenRegistrarProvider;

  private final Provider<AlbumSyncScheduler> albumSyncSchedulerProvider;

  private final Provider<AlbumMembershipRehydrateService> albumMembershipRehydrateServiceProvider;

  private final Provider<ContentIdentityNamespaceMigration> contentIdentityNamespaceMigrationProvider;

  private final Provider<SceneTopologyDrainScheduler> sceneTopologyDrainSchedulerProvider;

  private final Provider<PersonTagDrainScheduler> personTagDrainSchedulerProvider;

  private final Provider<OriginalUploadService> originalUploadServiceProvider;

  private final Provider<OriginalRequestSync> originalRequestSyncProvider;

  private final Provider<FamilyPendingJoinSync> familyPendingJoinSyncProvider;

  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private final Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider;

  private final Provider<WidgetFeedCoordinator> widgetFeedCoordinatorProvider;

  private final Provider<ShareUploadAmbientLifecycle> shareUploadAmbientLifecycleProvider;

  private final Provider<TransferNetworkPolicyStore> transferNetworkPolicyStoreProvider;

  /**
   * The field name drops the Billing prefix of its type; its value still goes to newInstance in
   * the twentieth position.
   */
  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<StylePersonaSyncService> stylePersonaSyncServiceProvider;

  private final Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider;

  private final Provider<TimelineRepository> timelineRepositoryProvider;

  /**
   * Supplies the AppOpenReporter that AppOpenReporter_Factory in this package knows how to build
   * from a Context, a token store and a repository.
   */
  private final Provider<AppOpenReporter> appOpenReporterProvider;

  /**
   * The field name drops the Album prefix of its type; its value goes to newInstance in the
   * twenty-fifth position.
   */
  private final Provider<AlbumShareUploadProgressReconciler> shareUploadProgressReconcilerProvider;

  /**
   * Last of the twenty-six providers and the last one get() calls, so it is resolved only after
   * every other collaborator has been produced.
   */
  private final Provider<SystemAlbumImportReconciler> systemAlbumImportReconcilerProvider;

  /**
   * Private so that create() is the sole entry point; no argument is checked, so a null provider
   * is stored silently and only fails with a NullPointerException once get() calls it.
   */
  private SessionViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<AuthSessionEventStore> sessionEventStoreProvider,
      Provider<OnboardingStore> onboardingStoreProvider,
      Provider<PushTokenRegistrar> pushTokenRegistrarProvider,
      Provider<AlbumSyncScheduler> albumSyncSchedulerProvider,
      Provider<AlbumMembershipRehydrateService> albumMembershipRehydrateServiceProvider,
      Provider<ContentIdentityNamespaceMigration> contentIdentityNamespaceMigrationProvider,
      Provider<SceneTopologyDrainScheduler> sceneTopologyDrainSchedulerProvider,
      Provider<PersonTagDrainScheduler> personTagDrainSchedulerProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<OriginalRequestSync> originalRequestSyncProvider,
      Provider<FamilyPendingJoinSync> familyPendingJoinSyncProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider,
      Provider<WidgetFeedCoordinator> widgetFeedCoordinatorProvider,
      Provider<ShareUploadAmbientLifecycle> shareUploadAmbientLifecycleProvider,
      Provider<TransferNetworkPolicyStore> transferNetworkPolicyStoreProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<StylePersonaSyncService> stylePersonaSyncServiceProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<TimelineRepository> timelineRepositoryProvider,
      Provider<AppOpenReporter> appOpenReporterProvider,
      Provider<AlbumShareUploadProgressReconciler> shareUploadProgressReconcilerProvider,
      Provider<SystemAlbumImportReconciler> systemAlbumImportReconcilerProvider) {
    // Every field is final and assigned once here, so a factory resolves through the same
    // providers for its whole lifetime.
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.sessionEventStoreProvider = sessionEventStoreProvider;
    this.onboardingStoreProvider = onboardingStoreProvider;
    this.pushTokenRegistrarProvider = pushTokenRegistrarProvider;
    this.albumSyncSchedulerProvider = albumSyncSchedulerProvider;
    this.albumMembershipRehydrateServiceProvider = albumMembershipRehydrateServiceProvider;
    this.contentIdentityNamespaceMigrationProvider = contentIdentityNamespaceMigrationProvider;
    this.sceneTopologyDrainSchedulerProvider = sceneTopologyDrainSchedulerProvider;
    this.personTagDrainSchedulerProvider = personTagDrainSchedulerProvider;
    this.originalUploadServiceProvider = originalUploadServiceProvider;
    this.originalRequestSyncProvider = originalRequestSyncProvider;
    this.familyPendingJoinSyncProvider = familyPendingJoinSyncProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
    this.rollingAlbumEnsureServiceProvider = rollingAlbumEnsureServiceProvider;
    this.widgetFeedCoordinatorProvider = widgetFeedCoordinatorProvider;
    this.shareUploadAmbientLifecycleProvider = shareUploadAmbientLifecycleProvider;
    this.transferNetworkPolicyStoreProvider = transferNetworkPolicyStoreProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.stylePersonaSyncServiceProvider = stylePersonaSyncServiceProvider;
    this.eventAlbumAutoCollectCoordinatorProvider = eventAlbumAutoCollectCoordinatorProvider;
    this.timelineRepositoryProvider = timelineRepositoryProvider;
    this.appOpenReporterProvider = appOpenReporterProvider;
    this.shareUploadProgressReconcilerProvider = shareUploadProgressReconcilerProvider;
    this.systemAlbumImportReconcilerProvider = systemAlbumImportReconcilerProvider;
  }

  /**
   * Resolves all twenty-six providers and hands the results to newInstance. Java evaluates
   * arguments left to right, so providers are called in field order, appContextProvider first and
   * systemAlbumImportReconcilerProvider last; if, for example, the tenth one (the scene topology
   * scheduler) throws, the remaining sixteen are never called and no view model is created.
   * Whether repeated calls share collaborators is decided by each provider, not by this method.
   */
  @Override
  public SessionViewModel get() {
    // The argument order has to match newInstance's parameter list; since every parameter has a
    // distinct type, a misplaced argument fails to compile rather than wiring in the wrong object.
    return newInstance(appContextProvider.get(), repositoryProvider.get(), tokenStoreProvider.get(), sessionEventStoreProvider.get(), onboardingStoreProvider.get(), pushTokenRegistrarProvider.get(), albumSyncSchedulerProvider.get(), albumMembershipRehydrateServiceProvider.get(), contentIdentityNamespaceMigrationProvider.get(), sceneTopologyDrainSchedulerProvider.get(), personTagDrainSchedulerProvider.get(), originalUploadServiceProvider.get(), originalRequestSyncProvider.get(), familyPendingJoinSyncProvider.get(), inboxPendingCountStoreProvider.get(), rollingAlbumEnsureServiceProvider.get(), widgetFeedCoordinatorProvider.get(), shareUploadAmbientLifecycleProvider.get(), transferNetworkPolicyStoreProvider.get(), entitlementCacheProvider.get(), stylePersonaSyncServiceProvider.get(), eventAlbumAutoCollectCoordinatorProvider.get(), timelineRepositoryProvider.get(), appOpenReporterProvider.get(), shareUploadProgressReconcilerProvider.get(), systemAlbumImportReconcilerProvider.get());
  }

  /**
   * Wraps the given providers in a new factory without calling any of them. Because each of the
   * twenty-six parameters is a Provider of a different type, a caller cannot put one in the wrong
   * slot without a compile error.
   */
  public static SessionViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<AuthSessionEventStore> sessionEventStoreProvider,
      Provider<OnboardingStore> onboardingStoreProvider,
      Provider<PushTokenRegistrar> pushTokenRegistrarProvider,
      Provider<AlbumSyncScheduler> albumSyncSchedulerProvider,
      Provider<AlbumMembershipRehydrateService> albumMembershipRehydrateServiceProvider,
      Provider<ContentIdentityNamespaceMigration> contentIdentityNamespaceMigrationProvider,
      Provider<SceneTopologyDrainScheduler> sceneTopologyDrainSchedulerProvider,
      Provider<PersonTagDrainScheduler> personTagDrainSchedulerProvider,
      Provider<OriginalUploadService> originalUploadServiceProvider,
      Provider<OriginalRequestSync> originalRequestSyncProvider,
      Provider<FamilyPendingJoinSync> familyPendingJoinSyncProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider,
      Provider<WidgetFeedCoordinator> widgetFeedCoordinatorProvider,
      Provider<ShareUploadAmbientLifecycle> shareUploadAmbientLifecycleProvider,
      Provider<TransferNetworkPolicyStore> transferNetworkPolicyStoreProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<StylePersonaSyncService> stylePersonaSyncServiceProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<TimelineRepository> timelineRepositoryProvider,
      Provider<AppOpenReporter> appOpenReporterProvider,
      Provider<AlbumShareUploadProgressReconciler> shareUploadProgressReconcilerProvider,
      Provider<SystemAlbumImportReconciler> systemAlbumImportReconcilerProvider) {
    // Forwards the providers positionally to the private constructor in the same order as the
    // fields are declared.
    return new SessionViewModel_Factory(appContextProvider, repositoryProvider, tokenStoreProvider, sessionEventStoreProvider, onboardingStoreProvider, pushTokenRegistrarProvider, albumSyncSchedulerProvider, albumMembershipRehydrateServiceProvider, contentIdentityNamespaceMigrationProvider, sceneTopologyDrainSchedulerProvider, personTagDrainSchedulerProvider, originalUploadServiceProvider, originalRequestSyncProvider, familyPendingJoinSyncProvider, inboxPendingCountStoreProvider, rollingAlbumEnsureServiceProvider, widgetFeedCoordinatorProvider, shareUploadAmbientLifecycleProvider, transferNetworkPolicyStoreProvider, entitlementCacheProvider, stylePersonaSyncServiceProvider, eventAlbumAutoCollectCoordinatorProvider, timelineRepositoryProvider, appOpenReporterProvider, shareUploadProgressReconcilerProvider, systemAlbumImportReconcilerProvider);
  }

  /**
   * Builds a SessionViewModel straight from already-resolved collaborators; get() routes through
   * here, and any caller holding the objects can too. No argument is checked, so a null goes
   * straight to the SessionViewModel constructor and that constructor decides what happens.
   */
  public static SessionViewModel newInstance(Context appContext, SysaTraRepository repository,
      AuthTokenStore tokenStore, AuthSessionEventStore sessionEventStore,
      OnboardingStore onboardingStore, PushTokenRegistrar pushTokenRegistrar,
      AlbumSyncScheduler albumSyncScheduler,
      AlbumMembershipRehydrateService albumMembershipRehydrateService,
      ContentIdentityNamespaceMigration contentIdentityNamespaceMigration,
      SceneTopologyDrainScheduler sceneTopologyDrainScheduler,
      PersonTagDrainScheduler personTagDrainScheduler, OriginalUploadService originalUploadService,
      OriginalRequestSync originalRequestSync, FamilyPendingJoinSync familyPendingJoinSync,
      InboxPendingCountStore inboxPendingCountStore,
      RollingAlbumEnsureService rollingAlbumEnsureService, WidgetFeedCoordinator widgetFeedCoordinator,
      ShareUploadAmbientLifecycle shareUploadAmbientLifecycle,
      TransferNetworkPolicyStore transferNetworkPolicyStore, BillingEntitlementCache entitlementCache,
      StylePersonaSyncService stylePersonaSyncService,
      EventAlbumAutoCollectCoordinator eventAlbumAutoCollectCoordinator,
      TimelineRepository timelineRepository, AppOpenReporter appOpenReporter,
      AlbumShareUploadProgressReconciler shareUploadProgressReconciler,
      SystemAlbumImportReconciler systemAlbumImportReconciler) {
    // Parameter order mirrors the SessionViewModel constructor; adding, removing or reordering a
    // collaborator means changing the fields, constructor, get(), create(), newInstance and this
    // call together.
    return new SessionViewModel(appContext, repository, tokenStore, sessionEventStore, onboardingStore, pushTokenRegistrar, albumSyncScheduler, albumMembershipRehydrateService, contentIdentityNamespaceMigration, sceneTopologyDrainScheduler, personTagDrainScheduler, originalUploadService, originalRequestSync, familyPendingJoinSync, inboxPendingCountStore, rollingAlbumEnsureService, widgetFeedCoordinator, shareUploadAmbientLifecycle, transferNetworkPolicyStore, entitlementCache, stylePersonaSyncService, eventAlbumAutoCollectCoordinator, timelineRepository, appOpenReporter, shareUploadProgressReconciler, systemAlbumImportReconciler);
  }
}
