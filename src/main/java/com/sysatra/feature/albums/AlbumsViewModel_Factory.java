/*
 * Builds AlbumsViewModel objects for Dagger from forty-five Provider fields, one for each
 * parameter of the view model constructor. create hands the providers to the private constructor.
 * get asks each provider for one value and passes those values to newInstance, which calls the
 * AlbumsViewModel constructor with them in the same order. The providers are the only state kept,
 * and they are read only inside get, so building the factory resolves nothing. Each get returns a
 * new view model, while the providers decide whether its dependencies are fresh or shared.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumCloudSyncScope;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumListCacheStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AlbumPendingDeleteStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.MePersonStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.core.widgetfeed.WidgetHomePin;
import com.sysatra.feature.common.BillingEntitlementCache;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.LibraryScanSchedulerGateway;
import com.sysatra.feature.common.MembershipNavController;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.shared.AlbumMembershipRehydrateService;
import com.sysatra.feature.shared.AlbumSyncService;
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator;
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults;
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore;
import com.sysatra.feature.shared.SharedAlbumLocalWipe;
import com.sysatra.feature.shared.SharedAlbumRepository;
import com.sysatra.feature.shared.SharedAlbumUnseenStore;
import com.sysatra.feature.shared.SharedContributionMessageSync;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Dagger calls get through the Factory interface, and the private constructor leaves the static
 * create as the only way to get an instance from outside this class.
 */
public final class AlbumsViewModel_Factory implements Factory<AlbumsViewModel> {
  /**
   * Argument one of newInstance. The field, constructor, create, get and newInstance lists all use
   * one order, and that position alone ties each provider to its AlbumsViewModel parameter.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * Argument two. Each parameter type in this factory appears exactly once, so putting two
   * providers in each other's place fails to compile instead of silently swapping dependencies.
   */
  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  /**
   * Argument three. Like every field here it is final and set only in the constructor, so the
   * providers a factory was created with never change.
   */
  private final Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider;

  /**
   * Argument four. It is imported from feature.common, like the two scan types above and the
   * analysis preferences below.
   */
  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  /**
   * Argument five. Dagger matches this dependency by its type, not by the field name, so renaming
   * the field does not change what is supplied.
   */
  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  /**
   * Argument six. AlbumCoverStore has no import, so it lives in this factory's own package, as do
   * the other unimported store and service types here.
   */
  private final Provider<AlbumCoverStore> coverStoreProvider;

  /**
   * Argument seven. It is asked for right after coverStoreProvider because Java evaluates the
   * arguments in get left to right, which is field order.
   */
  private final Provider<AlbumRecommendationStore> recommendationStoreProvider;

  /**
   * Argument eight. The other two system album types, the change detector and the import service,
   * come at positions eighteen and nineteen.
   */
  private final Provider<SystemMediaAlbumRepository> systemMediaAlbumRepositoryProvider;

  /**
   * Argument nine, the first of three feature.shared types that sit next to each other in the
   * argument list.
   */
  private final Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider;

  private final Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider;

  /**
   * Argument eleven, which ends that run of feature.shared types before the local album stores
   * that follow.
   */
  private final Provider<SharedContributionMessageSync> contributionMessageSyncProvider;

  /**
   * Argument twelve, one of four lifecycle types here: this store, the batch store at fourteen,
   * the recommendation service at seventeen and the event bus at thirty-one.
   */
  private final Provider<AlbumLifecycleStore> lifecycleStoreProvider;

  /**
   * Argument thirteen. AlbumsDerivedSnapshotStore is a different type from
   * AlbumDetailSnapshotStore at twenty-one, which comes from core.datastore.
   */
  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  /**
   * Argument fourteen. The batch store and the single lifecycle store are separate parameters, so
   * both need their own binding.
   */
  private final Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  /**
   * Argument sixteen. PhotoRecommendationStateStore_Factory builds this store from a Context, a
   * new one per call, so whether view models share one depends on how the provider given to create
   * is bound.
   */
  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  /**
   * Argument seventeen, a service type from this package that sits between the recommendation
   * state store and the system album types.
   */
  private final Provider<AlbumLifecycleRecommendationService> lifecycleRecommendationServiceProvider;

  private final Provider<SystemAlbumChangeDetector> systemAlbumChangeDetectorProvider;

  private final Provider<SystemAlbumImportService> systemAlbumImportServiceProvider;

  /**
   * Argument twenty, the first of five core.datastore types in a row that run through the pending
   * delete store at twenty-four.
   */
  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  /**
   * Argument twenty-two. Its delete counterpart, AlbumPendingDeleteStore, comes two places later,
   * with the list cache store between them.
   */
  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<AlbumListCacheStore> albumListCacheStoreProvider;

  private final Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider;

  /**
   * Argument twenty-five, followed by the membership rehydrate service; both come from
   * feature.shared.
   */
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<AlbumMembershipRehydrateService> albumMembershipRehydrateServiceProvider;

  /**
   * Argument twenty-seven. NetworkMonitor shares the core.network package with SysaTraRepository
   * at position one.
   */
  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Argument twenty-eight, from this package, while the SharedAlbumLocalWipe right after it comes
   * from feature.shared.
   */
  private final Provider<AlbumLocalAlbumDeletion> localAlbumDeletionProvider;

  /**
   * Argument twenty-nine. The field is named localWipe but holds SharedAlbumLocalWipe, and the
   * type, not the name, decides what Dagger supplies.
   */
  private final Provider<SharedAlbumLocalWipe> localWipeProvider;

  /**
   * Argument thirty, the only dependency from core.database.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Argument thirty-one, a core.datastore type placed apart from the datastore stores at twenty to
   * twenty-four.
   */
  private final Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider;

  /**
   * Argument thirty-two, from core.datastore, paired with RollingAlbumEnsureService from this
   * package at thirty-three.
   */
  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  /**
   * Argument thirty-three, followed by the first auto-enroll service at thirty-four; both come
   * from this package.
   */
  private final Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider;

  private final Provider<AlbumFirstAutoEnrollService> firstAutoEnrollServiceProvider;

  /**
   * Argument thirty-five. entitlementCache holds BillingEntitlementCache from feature.common.
   */
  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  /**
   * Argument thirty-six, a MembershipNavController that newInstance takes under the shorter name
   * membershipNav.
   */
  private final Provider<MembershipNavController> membershipNavProvider;

  private final Provider<AlbumPinnedStore> albumPinnedStoreProvider;

  /**
   * Argument thirty-eight. Like the pinned store before it, it comes from this package with no
   * import.
   */
  private final Provider<AlbumHidePhotosAndDeleteService> hidePhotosAndDeleteServiceProvider;

  /**
   * Argument thirty-nine, another core.datastore type, like MePersonStore at forty-four.
   */
  private final Provider<AlbumCloudSyncScope> albumCloudSyncScopeProvider;

  /**
   * Argument forty, the only dependency from core.widgetfeed.
   */
  private final Provider<WidgetHomePin> widgetHomePinProvider;

  /**
   * Argument forty-one, the first of three event album auto-collect types from feature.shared: the
   * settings store, the member defaults and the coordinator.
   */
  private final Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider;

  private final Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider;

  /**
   * Argument forty-three, the last of the three auto-collect types, before the person store and
   * the upload progress reconciler.
   */
  private final Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider;

  private final Provider<MePersonStore> mePersonStoreProvider;

  /**
   * Argument forty-five, the last one. A new dependency needs a new field plus a new parameter at
   * the same position in the constructor, create, get and newInstance.
   */
  private final Provider<AlbumShareUploadProgressReconciler> shareUploadProgressReconcilerProvider;

  /**
   * Stores the providers without checking them or calling get, so a null provider fails only
   * later, when get calls it.
   */
  private AlbumsViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<AlbumCoverStore> coverStoreProvider,
      Provider<AlbumRecommendationStore> recommendationStoreProvider,
      Provider<SystemMediaAlbumRepository> systemMediaAlbumRepositoryProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<SharedContributionMessageSync> contributionMessageSyncProvider,
      Provider<AlbumLifecycleStore> lifecycleStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> lifecycleRecommendationServiceProvider,
      Provider<SystemAlbumChangeDetector> systemAlbumChangeDetectorProvider,
      Provider<SystemAlbumImportService> systemAlbumImportServiceProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumListCacheStore> albumListCacheStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumMembershipRehydrateService> albumMembershipRehydrateServiceProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumLocalAlbumDeletion> localAlbumDeletionProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider,
      Provider<AlbumFirstAutoEnrollService> firstAutoEnrollServiceProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<MembershipNavController> membershipNavProvider,
      Provider<AlbumPinnedStore> albumPinnedStoreProvider,
      Provider<AlbumHidePhotosAndDeleteService> hidePhotosAndDeleteServiceProvider,
      Provider<AlbumCloudSyncScope> albumCloudSyncScopeProvider,
      Provider<WidgetHomePin> widgetHomePinProvider,
      Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<MePersonStore> mePersonStoreProvider,
      Provider<AlbumShareUploadProgressReconciler> shareUploadProgressReconcilerProvider) {
    // The assignments run in parameter order, and each one only copies a reference, so the
    // constructor cannot throw for any input.
    this.repositoryProvider = repositoryProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.schedulerGatewayProvider = schedulerGatewayProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.coverStoreProvider = coverStoreProvider;
    this.recommendationStoreProvider = recommendationStoreProvider;
    this.systemMediaAlbumRepositoryProvider = systemMediaAlbumRepositoryProvider;
    this.sharedAlbumRepositoryProvider = sharedAlbumRepositoryProvider;
    this.sharedUnseenStoreProvider = sharedUnseenStoreProvider;
    this.contributionMessageSyncProvider = contributionMessageSyncProvider;
    this.lifecycleStoreProvider = lifecycleStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.lifecycleBatchStoreProvider = lifecycleBatchStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.lifecycleRecommendationServiceProvider = lifecycleRecommendationServiceProvider;
    this.systemAlbumChangeDetectorProvider = systemAlbumChangeDetectorProvider;
    this.systemAlbumImportServiceProvider = systemAlbumImportServiceProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.albumListCacheStoreProvider = albumListCacheStoreProvider;
    this.pendingDeleteStoreProvider = pendingDeleteStoreProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.albumMembershipRehydrateServiceProvider = albumMembershipRehydrateServiceProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.localAlbumDeletionProvider = localAlbumDeletionProvider;
    this.localWipeProvider = localWipeProvider;
    this.databaseProvider = databaseProvider;
    this.albumLifecycleEventBusProvider = albumLifecycleEventBusProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.rollingAlbumEnsureServiceProvider = rollingAlbumEnsureServiceProvider;
    this.firstAutoEnrollServiceProvider = firstAutoEnrollServiceProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.membershipNavProvider = membershipNavProvider;
    this.albumPinnedStoreProvider = albumPinnedStoreProvider;
    this.hidePhotosAndDeleteServiceProvider = hidePhotosAndDeleteServiceProvider;
    this.albumCloudSyncScopeProvider = albumCloudSyncScopeProvider;
    this.widgetHomePinProvider = widgetHomePinProvider;
    this.eventAutoCollectSettingsStoreProvider = eventAutoCollectSettingsStoreProvider;
    this.eventAutoCollectMemberDefaultsProvider = eventAutoCollectMemberDefaultsProvider;
    this.eventAlbumAutoCollectCoordinatorProvider = eventAlbumAutoCollectCoordinatorProvider;
    this.mePersonStoreProvider = mePersonStoreProvider;
    // After this last assignment every field is set, which the final modifier requires before the
    // constructor returns.
    this.shareUploadProgressReconcilerProvider = shareUploadProgressReconcilerProvider;
  }

  /**
   * Asks each provider for one value, left to right, and builds a new view model from them, so
   * calling get twice asks every provider twice.
   */
  @Override
  public AlbumsViewModel get() {
    // If any provider throws, the later providers are never asked and the exception leaves get
    // with no view model created.
    return newInstance(repositoryProvider.get(), scanProgressStoreProvider.get(), schedulerGatewayProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get(), coverStoreProvider.get(), recommendationStoreProvider.get(), systemMediaAlbumRepositoryProvider.get(), sharedAlbumRepositoryProvider.get(), sharedUnseenStoreProvider.get(), contributionMessageSyncProvider.get(), lifecycleStoreProvider.get(), derivedSnapshotStoreProvider.get(), lifecycleBatchStoreProvider.get(), localMetaStoreProvider.get(), recommendationStateStoreProvider.get(), lifecycleRecommendationServiceProvider.get(), systemAlbumChangeDetectorProvider.get(), systemAlbumImportServiceProvider.get(), authTokenStoreProvider.get(), detailSnapshotStoreProvider.get(), pendingCreateStoreProvider.get(), albumListCacheStoreProvider.get(), pendingDeleteStoreProvider.get(), albumSyncServiceProvider.get(), albumMembershipRehydrateServiceProvider.get(), networkMonitorProvider.get(), localAlbumDeletionProvider.get(), localWipeProvider.get(), databaseProvider.get(), albumLifecycleEventBusProvider.get(), rollingAlbumIdStoreProvider.get(), rollingAlbumEnsureServiceProvider.get(), firstAutoEnrollServiceProvider.get(), entitlementCacheProvider.get(), membershipNavProvider.get(), albumPinnedStoreProvider.get(), hidePhotosAndDeleteServiceProvider.get(), albumCloudSyncScopeProvider.get(), widgetHomePinProvider.get(), eventAutoCollectSettingsStoreProvider.get(), eventAutoCollectMemberDefaultsProvider.get(), eventAlbumAutoCollectCoordinatorProvider.get(), mePersonStoreProvider.get(), shareUploadProgressReconcilerProvider.get());
  }

  /**
   * Takes the forty-five providers in the fixed order and returns a new factory on each call,
   * unlike factories without dependencies that share one instance.
   */
  public static AlbumsViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<AlbumCoverStore> coverStoreProvider,
      Provider<AlbumRecommendationStore> recommendationStoreProvider,
      Provider<SystemMediaAlbumRepository> systemMediaAlbumRepositoryProvider,
      Provider<SharedAlbumRepository> sharedAlbumRepositoryProvider,
      Provider<SharedAlbumUnseenStore> sharedUnseenStoreProvider,
      Provider<SharedContributionMessageSync> contributionMessageSyncProvider,
      Provider<AlbumLifecycleStore> lifecycleStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> lifecycleRecommendationServiceProvider,
      Provider<SystemAlbumChangeDetector> systemAlbumChangeDetectorProvider,
      Provider<SystemAlbumImportService> systemAlbumImportServiceProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumListCacheStore> albumListCacheStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumMembershipRehydrateService> albumMembershipRehydrateServiceProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumLocalAlbumDeletion> localAlbumDeletionProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumLifecycleEventBus> albumLifecycleEventBusProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider,
      Provider<AlbumFirstAutoEnrollService> firstAutoEnrollServiceProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<MembershipNavController> membershipNavProvider,
      Provider<AlbumPinnedStore> albumPinnedStoreProvider,
      Provider<AlbumHidePhotosAndDeleteService> hidePhotosAndDeleteServiceProvider,
      Provider<AlbumCloudSyncScope> albumCloudSyncScopeProvider,
      Provider<WidgetHomePin> widgetHomePinProvider,
      Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> eventAutoCollectMemberDefaultsProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<MePersonStore> mePersonStoreProvider,
      Provider<AlbumShareUploadProgressReconciler> shareUploadProgressReconcilerProvider) {
    // Passes the providers straight to the private constructor in the same order, so nothing is
    // resolved yet.
    return new AlbumsViewModel_Factory(repositoryProvider, scanProgressStoreProvider, schedulerGatewayProvider, placeCoverageStoreProvider, analysisPreferencesProvider, coverStoreProvider, recommendationStoreProvider, systemMediaAlbumRepositoryProvider, sharedAlbumRepositoryProvider, sharedUnseenStoreProvider, contributionMessageSyncProvider, lifecycleStoreProvider, derivedSnapshotStoreProvider, lifecycleBatchStoreProvider, localMetaStoreProvider, recommendationStateStoreProvider, lifecycleRecommendationServiceProvider, systemAlbumChangeDetectorProvider, systemAlbumImportServiceProvider, authTokenStoreProvider, detailSnapshotStoreProvider, pendingCreateStoreProvider, albumListCacheStoreProvider, pendingDeleteStoreProvider, albumSyncServiceProvider, albumMembershipRehydrateServiceProvider, networkMonitorProvider, localAlbumDeletionProvider, localWipeProvider, databaseProvider, albumLifecycleEventBusProvider, rollingAlbumIdStoreProvider, rollingAlbumEnsureServiceProvider, firstAutoEnrollServiceProvider, entitlementCacheProvider, membershipNavProvider, albumPinnedStoreProvider, hidePhotosAndDeleteServiceProvider, albumCloudSyncScopeProvider, widgetHomePinProvider, eventAutoCollectSettingsStoreProvider, eventAutoCollectMemberDefaultsProvider, eventAlbumAutoCollectCoordinatorProvider, mePersonStoreProvider, shareUploadProgressReconcilerProvider);
  }

  /**
   * Builds the view model directly from dependencies that are already resolved, so callers that
   * hold the objects can skip the providers; the argument order matches get.
   */
  public static AlbumsViewModel newInstance(SysaTraRepository repository,
      LibraryScanProgressStore scanProgressStore, LibraryScanSchedulerGateway schedulerGateway,
      PlaceCoverageStore placeCoverageStore, LibraryAnalysisPreferences analysisPreferences,
      AlbumCoverStore coverStore, AlbumRecommendationStore recommendationStore,
      SystemMediaAlbumRepository systemMediaAlbumRepository,
      SharedAlbumRepository sharedAlbumRepository, SharedAlbumUnseenStore sharedUnseenStore,
      SharedContributionMessageSync contributionMessageSync, AlbumLifecycleStore lifecycleStore,
      AlbumsDerivedSnapshotStore derivedSnapshotStore,
      AlbumLifecycleBatchStore lifecycleBatchStore, AlbumLocalMetaStore localMetaStore,
      PhotoRecommendationStateStore recommendationStateStore,
      AlbumLifecycleRecommendationService lifecycleRecommendationService,
      SystemAlbumChangeDetector systemAlbumChangeDetector,
      SystemAlbumImportService systemAlbumImportService, AuthTokenStore authTokenStore,
      AlbumDetailSnapshotStore detailSnapshotStore, AlbumPendingCreateStore pendingCreateStore,
      AlbumListCacheStore albumListCacheStore, AlbumPendingDeleteStore pendingDeleteStore,
      AlbumSyncService albumSyncService,
      AlbumMembershipRehydrateService albumMembershipRehydrateService,
      NetworkMonitor networkMonitor, AlbumLocalAlbumDeletion localAlbumDeletion,
      SharedAlbumLocalWipe localWipe, SysaTraDatabase database,
      AlbumLifecycleEventBus albumLifecycleEventBus, RollingAlbumIdStore rollingAlbumIdStore,
      RollingAlbumEnsureService rollingAlbumEnsureService,
      AlbumFirstAutoEnrollService firstAutoEnrollService, BillingEntitlementCache entitlementCache,
      MembershipNavController membershipNav, AlbumPinnedStore albumPinnedStore,
      AlbumHidePhotosAndDeleteService hidePhotosAndDeleteService,
      AlbumCloudSyncScope albumCloudSyncScope, WidgetHomePin widgetHomePin,
      EventAlbumAutoCollectSettingsStore eventAutoCollectSettingsStore,
      EventAlbumAutoCollectMemberDefaults eventAutoCollectMemberDefaults,
      EventAlbumAutoCollectCoordinator eventAlbumAutoCollectCoordinator,
      MePersonStore mePersonStore,
      AlbumShareUploadProgressReconciler shareUploadProgressReconciler) {
    // Every call creates a new AlbumsViewModel, with the arguments passed through unchanged in
    // declaration order.
    return new AlbumsViewModel(repository, scanProgressStore, schedulerGateway, placeCoverageStore, analysisPreferences, coverStore, recommendationStore, systemMediaAlbumRepository, sharedAlbumRepository, sharedUnseenStore, contributionMessageSync, lifecycleStore, derivedSnapshotStore, lifecycleBatchStore, localMetaStore, recommendationStateStore, lifecycleRecommendationService, systemAlbumChangeDetector, systemAlbumImportService, authTokenStore, detailSnapshotStore, pendingCreateStore, albumListCacheStore, pendingDeleteStore, albumSyncService, albumMembershipRehydrateService, networkMonitor, localAlbumDeletion, localWipe, database, albumLifecycleEventBus, rollingAlbumIdStore, rollingAlbumEnsureService, firstAutoEnrollService, entitlementCache, membershipNav, albumPinnedStore, hidePhotosAndDeleteService, albumCloudSyncScope, widgetHomePin, eventAutoCollectSettingsStore, eventAutoCollectMemberDefaults, eventAlbumAutoCollectCoordinator, mePersonStore, shareUploadProgressReconciler);
  }
}
