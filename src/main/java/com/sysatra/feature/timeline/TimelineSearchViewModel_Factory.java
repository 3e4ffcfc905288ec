/*
 * Produces TimelineSearchViewModel from fifteen providers. They cover the timeline repository, the
 * photo locality index, recent search preferences, the CNCLIPTextEncoder and nearby device
 * location. They also cover the database, social draft joining and the current draft, nearby place
 * search and place binding, billing entitlement, membership navigation, place coverage, scan
 * progress and library analysis preferences. get resolves all fifteen on every call, and
 * newInstance hands them to the view model constructor in one fixed order. The view model built
 * here is the type that TimelineSearchViewModel_HiltModules binds into Hilt's view model map under
 * its class key.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.TimelineRecentSearchPreferencesStore;
import com.sysatra.feature.common.BillingEntitlementCache;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.MembershipNavController;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore;
import com.sysatra.feature.socialpublish.service.SocialDraftJoinCoordinator;
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService;
import com.sysatra.feature.socialpublish.service.place.SearchSelectionPlaceBinder;
import com.sysatra.ml.mobileclip.CNCLIPTextEncoder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TimelineSearchViewModel_Factory implements Factory<TimelineSearchViewModel> {
  private final Provider<TimelineRepository> repositoryProvider;

  private final Provider<PhotoLocalityIndex> photoLocalityIndexProvider;

  private final Provider<TimelineRecentSearchPreferencesStore> recentSearchStoreProvider;

  private final Provider<CNCLIPTextEncoder> clipTextEncoderProvider;

  private final Provider<NearbyDeviceLocationClient> nearbyLocationClientProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SocialDraftJoinCoordinator> socialDraftJoinCoordinatorProvider;

  private final Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider;

  private final Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider;

  private final Provider<SearchSelectionPlaceBinder> searchSelectionPlaceBinderProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<MembershipNavController> membershipNavProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  /**
   * Private and reached only through create. The fifteen providers are held as final fields, so
   * the set of sources stays fixed for the factory's lifetime, and nothing is looked up until get
   * runs.
   */
  private TimelineSearchViewModel_Factory(Provider<TimelineRepository> repositoryProvider,
      Provider<PhotoLocalityIndex> photoLocalityIndexProvider,
      Provider<TimelineRecentSearchPreferencesStore> recentSearchStoreProvider,
      Provider<CNCLIPTextEncoder> clipTextEncoderProvider,
      Provider<NearbyDeviceLocationClient> nearbyLocationClientProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SocialDraftJoinCoordinator> socialDraftJoinCoordinatorProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<SearchSelectionPlaceBinder> searchSelectionPlaceBinderProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<MembershipNavController> membershipNavProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.photoLocalityIndexProvider = photoLocalityIndexProvider;
    this.recentSearchStoreProvider = recentSearchStoreProvider;
    this.clipTextEncoderProvider = clipTextEncoderProvider;
    this.nearbyLocationClientProvider = nearbyLocationClientProvider;
    this.databaseProvider = databaseProvider;
    this.socialDraftJoinCoordinatorProvider = socialDraftJoinCoordinatorProvider;
    this.currentSocialDraftStoreProvider = currentSocialDraftStoreProvider;
    this.nearbyPOISearchServiceProvider = nearbyPOISearchServiceProvider;
    this.searchSelectionPlaceBinderProvider = searchSelectionPlaceBinderProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.membershipNavProvider = membershipNavProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
  }

  @Override
  public TimelineSearchViewModel get() {
    // Fifteen lookups run left to right in constructor order on every call, so each call builds a
    // new view model from freshly requested dependencies. For example, the third lookup,
    // recentSearchStoreProvider, fills the third constructor parameter. A throw from any provider
    // skips the remaining lookups and no view model is built.
    return newInstance(repositoryProvider.get(), photoLocalityIndexProvider.get(), recentSearchStoreProvider.get(), clipTextEncoderProvider.get(), nearbyLocationClientProvider.get(), databaseProvider.get(), socialDraftJoinCoordinatorProvider.get(), currentSocialDraftStoreProvider.get(), nearbyPOISearchServiceProvider.get(), searchSelectionPlaceBinderProvider.get(), entitlementCacheProvider.get(), membershipNavProvider.get(), placeCoverageStoreProvider.get(), scanProgressStoreProvider.get(), analysisPreferencesProvider.get());
  }

  /**
   * Takes the providers without resolving any of them, so building the factory is cheap and no
   * dependency is created until a view model is requested.
   */
  public static TimelineSearchViewModel_Factory create(
      Provider<TimelineRepository> repositoryProvider,
      Provider<PhotoLocalityIndex> photoLocalityIndexProvider,
      Provider<TimelineRecentSearchPreferencesStore> recentSearchStoreProvider,
      Provider<CNCLIPTextEncoder> clipTextEncoderProvider,
      Provider<NearbyDeviceLocationClient> nearbyLocationClientProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SocialDraftJoinCoordinator> socialDraftJoinCoordinatorProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<SearchSelectionPlaceBinder> searchSelectionPlaceBinderProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<MembershipNavController> membershipNavProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    return new TimelineSearchViewModel_Factory(repositoryProvider, photoLocalityIndexProvider, recentSearchStoreProvider, clipTextEncoderProvider, nearbyLocationClientProvider, databaseProvider, socialDraftJoinCoordinatorProvider, currentSocialDraftStoreProvider, nearbyPOISearchServiceProvider, searchSelectionPlaceBinderProvider, entitlementCacheProvider, membershipNavProvider, placeCoverageStoreProvider, scanProgressStoreProvider, analysisPreferencesProvider);
  }

  /**
   * Lets a caller build the view model from already resolved values, bypassing every provider.
   * When the view model constructor changes, this parameter list, get, create and the private
   * constructor must all be updated together.
   */
  public static TimelineSearchViewModel newInstance(TimelineRepository repository,
      PhotoLocalityIndex photoLocalityIndex, TimelineRecentSearchPreferencesStore recentSearchStore,
      CNCLIPTextEncoder clipTextEncoder, NearbyDeviceLocationClient nearbyLocationClient,
      SysaTraDatabase database, SocialDraftJoinCoordinator socialDraftJoinCoordinator,
      CurrentSocialDraftStore currentSocialDraftStore,
      NearbyPOISearchService nearbyPOISearchService,
      SearchSelectionPlaceBinder searchSelectionPlaceBinder,
      BillingEntitlementCache entitlementCache, MembershipNavController membershipNav,
      PlaceCoverageStore placeCoverageStore, LibraryScanProgressStore scanProgressStore,
      LibraryAnalysisPreferences analysisPreferences) {
    // No validation happens here; each value, null or not, reaches TimelineSearchViewModel exactly
    // as given.
    return new TimelineSearchViewModel(repository, photoLocalityIndex, recentSearchStore, clipTextEncoder, nearbyLocationClient, database, socialDraftJoinCoordinator, currentSocialDraftStore, nearbyPOISearchService, searchSelectionPlaceBinder, entitlementCache, membershipNav, placeCoverageStore, scanProgressStore, analysisPreferences);
  }
}
