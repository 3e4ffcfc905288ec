/*
 * Builds TimelineViewModel instances for Dagger by holding one Provider for each of the view
 * model's eighteen constructor dependencies. Nothing is resolved when the factory is made:
 * create() only stores the providers, and each get() call pulls one value from every provider and
 * passes them to newInstance, which calls the constructor. The path is always create() once, then
 * get() whenever a view model is needed. The factory keeps no mutable state, so one instance can
 * serve any number of get() calls.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.TimelineFilterPreferencesStore;
import com.sysatra.feature.common.BillingEntitlementCache;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.LibraryScanSchedulerGateway;
import com.sysatra.feature.common.MembershipNavController;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator;
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore;
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator;
import com.sysatra.feature.socialpublish.service.SocialDraftJoinCoordinator;
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService;
import com.sysatra.feature.socialpublish.service.place.SearchSelectionPlaceBinder;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Factory<TimelineViewModel> is the Dagger contract the graph calls. Only get() returns a view
 * model, and it builds a new one through newInstance each time.
 */
public final class TimelineViewModel_Factory implements Factory<TimelineViewModel> {
  /**
   * The eighteen provider fields match TimelineViewModel's constructor parameters one to one and
   * in the same order. They are final and are read only inside get(), so no dependency is fetched
   * until a view model is requested.
   */
  private final Provider<TimelineRepository> repositoryProvider;

  private final Provider<TimelineSnapshotStore> snapshotStoreProvider;

  private final Provider<PhotoLocalityIndex> photoLocalityIndexProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private final Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider;

  private final Provider<TimelineFilterPreferencesStore> filterPreferencesStoreProvider;

  private final Provider<SceneMutationSync> sceneMutationSyncProvider;

  /**
   * These three providers, together with the two at 51 and 53, come from the socialpublish service
   * packages. The timeline view model is built against those types as well as its own timeline and
   * datastore types.
   */
  private final Provider<PublishTabCoordinator> publishTabCoordinatorProvider;

  private final Provider<SocialDraftJoinCoordinator> socialDraftJoinCoordinatorProvider;

  private final Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider;

  private final Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider;

  private final Provider<AlbumMembershipLocalStore> albumMembershipStoreProvider;

  private final Provider<SearchSelectionPlaceBinder> searchSelectionPlaceBinderProvider;

  /**
   * The same NearbyPOISearchService type also feeds PlaceRecognitionCandidateFinder_Factory.
   * Whether both receive one shared object depends on how that type is bound, not on this class.
   */
  private final Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<MembershipNavController> membershipNavProvider;

  /**
   * The constructor is private, so the static create() is the only way to get a factory. The
   * parameter order here must stay in step with create().
   */
  private TimelineViewModel_Factory(Provider<TimelineRepository> repositoryProvider,
      Provider<TimelineSnapshotStore> snapshotStoreProvider,
      Provider<PhotoLocalityIndex> photoLocalityIndexProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<TimelineFilterPreferencesStore> filterPreferencesStoreProvider,
      Provider<SceneMutationSync> sceneMutationSyncProvider,
      Provider<PublishTabCoordinator> publishTabCoordinatorProvider,
      Provider<SocialDraftJoinCoordinator> socialDraftJoinCoordinatorProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<AlbumMembershipLocalStore> albumMembershipStoreProvider,
      Provider<SearchSelectionPlaceBinder> searchSelectionPlaceBinderProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<MembershipNavController> membershipNavProvider) {
    // The providers are stored with no null check. A null provider would only fail later, as a
    // NullPointerException at the first get() call that dereferences it.
    this.repositoryProvider = repositoryProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.photoLocalityIndexProvider = photoLocalityIndexProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.schedulerGatewayProvider = schedulerGatewayProvider;
    this.filterPreferencesStoreProvider = filterPreferencesStoreProvider;
    this.sceneMutationSyncProvider = sceneMutationSyncProvider;
    this.publishTabCoordinatorProvider = publishTabCoordinatorProvider;
    this.socialDraftJoinCoordinatorProvider = socialDraftJoinCoordinatorProvider;
    this.currentSocialDraftStoreProvider = currentSocialDraftStoreProvider;
    this.eventAlbumAutoCollectCoordinatorProvider = eventAlbumAutoCollectCoordinatorProvider;
    this.albumMembershipStoreProvider = albumMembershipStoreProvider;
    this.searchSelectionPlaceBinderProvider = searchSelectionPlaceBinderProvider;
    this.nearbyPOISearchServiceProvider = nearbyPOISearchServiceProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.membershipNavProvider = membershipNavProvider;
  }

  /**
   * Each call asks all eighteen providers once each, left to right in field order, then hands the
   * results to newInstance. Any scoping, such as a singleton provider returning the same store
   * every time, comes from the providers and not from this method. If one provider throws, get()
   * throws too and no view model is made.
   */
  @Override
  public TimelineViewModel get() {
    return newInstance(repositoryProvider.get(), snapshotStoreProvider.get(), photoLocalityIndexProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get(), schedulerGatewayProvider.get(), filterPreferencesStoreProvider.get(), sceneMutationSyncProvider.get(), publishTabCoordinatorProvider.get(), socialDraftJoinCoordinatorProvider.get(), currentSocialDraftStoreProvider.get(), eventAlbumAutoCollectCoordinatorProvider.get(), albumMembershipStoreProvider.get(), searchSelectionPlaceBinderProvider.get(), nearbyPOISearchServiceProvider.get(), entitlementCacheProvider.get(), membershipNavProvider.get());
  }

  /**
   * Static entry point the Dagger graph uses to wire this factory. It only forwards the eighteen
   * providers to the private constructor, in the same order.
   */
  public static TimelineViewModel_Factory create(
      Provider<TimelineRepository> repositoryProvider,
      Provider<TimelineSnapshotStore> snapshotStoreProvider,
      Provider<PhotoLocalityIndex> photoLocalityIndexProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<TimelineFilterPreferencesStore> filterPreferencesStoreProvider,
      Provider<SceneMutationSync> sceneMutationSyncProvider,
      Provider<PublishTabCoordinator> publishTabCoordinatorProvider,
      Provider<SocialDraftJoinCoordinator> socialDraftJoinCoordinatorProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<AlbumMembershipLocalStore> albumMembershipStoreProvider,
      Provider<SearchSelectionPlaceBinder> searchSelectionPlaceBinderProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<MembershipNavController> membershipNavProvider) {
    return new TimelineViewModel_Factory(repositoryProvider, snapshotStoreProvider, photoLocalityIndexProvider, scanProgressStoreProvider, placeCoverageStoreProvider, analysisPreferencesProvider, schedulerGatewayProvider, filterPreferencesStoreProvider, sceneMutationSyncProvider, publishTabCoordinatorProvider, socialDraftJoinCoordinatorProvider, currentSocialDraftStoreProvider, eventAlbumAutoCollectCoordinatorProvider, albumMembershipStoreProvider, searchSelectionPlaceBinderProvider, nearbyPOISearchServiceProvider, entitlementCacheProvider, membershipNavProvider);
  }

  /**
   * Builds a TimelineViewModel directly from already resolved dependencies. get() goes through
   * this method, and callers that already hold the objects can use it without providers.
   */
  public static TimelineViewModel newInstance(TimelineRepository repository,
      TimelineSnapshotStore snapshotStore, PhotoLocalityIndex photoLocalityIndex,
      LibraryScanProgressStore scanProgressStore, PlaceCoverageStore placeCoverageStore,
      LibraryAnalysisPreferences analysisPreferences,
      LibraryScanSchedulerGateway schedulerGateway,
      TimelineFilterPreferencesStore filterPreferencesStore, SceneMutationSync sceneMutationSync,
      PublishTabCoordinator publishTabCoordinator,
      SocialDraftJoinCoordinator socialDraftJoinCoordinator,
      CurrentSocialDraftStore currentSocialDraftStore,
      EventAlbumAutoCollectCoordinator eventAlbumAutoCollectCoordinator,
      AlbumMembershipLocalStore albumMembershipStore,
      SearchSelectionPlaceBinder searchSelectionPlaceBinder,
      NearbyPOISearchService nearbyPOISearchService, BillingEntitlementCache entitlementCache,
      MembershipNavController membershipNav) {
    // The arguments go to the TimelineViewModel constructor in its declared order. Adding,
    // removing or reordering a constructor parameter requires the same change here, in get(), in
    // create() and in the fields.
    return new TimelineViewModel(repository, snapshotStore, photoLocalityIndex, scanProgressStore, placeCoverageStore, analysisPreferences, schedulerGateway, filterPreferencesStore, sceneMutationSync, publishTabCoordinator, socialDraftJoinCoordinator, currentSocialDraftStore, eventAlbumAutoCollectCoordinator, albumMembershipStore, searchSelectionPlaceBinder, nearbyPOISearchService, entitlementCache, membershipNav);
  }
}
