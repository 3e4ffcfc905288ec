/*
 * Builds a PeopleViewModel from ten dependencies. create stores one Provider per dependency. Each
 * get call then asks every provider for a value and passes the values, in constructor order, to
 * newInstance, which calls the PeopleViewModel constructor. The factory keeps no state beyond the
 * providers, so every get returns a new view model. Whether the dependencies are shared between
 * view models depends on how each provider is scoped.
 */
package com.sysatra.feature.people;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.LibraryScanSchedulerGateway;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.shared.FamilySharedPersonCatalog;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PeopleViewModel_Factory implements Factory<PeopleViewModel> {
  /**
   * Queried anew on each get, like every provider field below; the factory never keeps the values
   * it receives.
   */
  private final Provider<PeopleRepository> repositoryProvider;

  private final Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider;

  /**
   * PersonCentroidCache_Factory also takes PersonNamingPipeline and AuthTokenStore, so whether
   * this cache and the view model see the same instances depends on how those providers are
   * scoped.
   */
  private final Provider<PersonCentroidCache> centroidCacheProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private final Provider<FamilySharedPersonCatalog> familySharedCatalogProvider;

  /**
   * Also needed by PersonCentroidCache and PersonDetailViewModel, so a change to its construction
   * affects all three.
   */
  private final Provider<PersonNamingPipeline> namingPipelineProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Private, so instances come only through create.
   */
  private PeopleViewModel_Factory(Provider<PeopleRepository> repositoryProvider,
      Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider,
      Provider<PersonCentroidCache> centroidCacheProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<FamilySharedPersonCatalog> familySharedCatalogProvider,
      Provider<PersonNamingPipeline> namingPipelineProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.clustersSnapshotStoreProvider = clustersSnapshotStoreProvider;
    this.centroidCacheProvider = centroidCacheProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.schedulerGatewayProvider = schedulerGatewayProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.familySharedCatalogProvider = familySharedCatalogProvider;
    this.namingPipelineProvider = namingPipelineProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  /**
   * All ten providers are resolved before the constructor runs; if any provider throws, the
   * exception propagates and no view model is built.
   */
  @Override
  public PeopleViewModel get() {
    return newInstance(repositoryProvider.get(), clustersSnapshotStoreProvider.get(), centroidCacheProvider.get(), scanProgressStoreProvider.get(), schedulerGatewayProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get(), familySharedCatalogProvider.get(), namingPipelineProvider.get(), tokenStoreProvider.get());
  }

  /**
   * Takes providers rather than objects, so no dependency is resolved until get runs.
   */
  public static PeopleViewModel_Factory create(Provider<PeopleRepository> repositoryProvider,
      Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider,
      Provider<PersonCentroidCache> centroidCacheProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<FamilySharedPersonCatalog> familySharedCatalogProvider,
      Provider<PersonNamingPipeline> namingPipelineProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new PeopleViewModel_Factory(repositoryProvider, clustersSnapshotStoreProvider, centroidCacheProvider, scanProgressStoreProvider, schedulerGatewayProvider, placeCoverageStoreProvider, analysisPreferencesProvider, familySharedCatalogProvider, namingPipelineProvider, tokenStoreProvider);
  }

  /**
   * Parameter order mirrors the PeopleViewModel constructor. Adding or reordering a constructor
   * parameter means updating this signature, the get call and create together. Callers that
   * already hold the objects can use this method directly and skip the providers.
   */
  public static PeopleViewModel newInstance(PeopleRepository repository,
      PeopleClustersSnapshotStore clustersSnapshotStore, PersonCentroidCache centroidCache,
      LibraryScanProgressStore scanProgressStore,
      LibraryScanSchedulerGateway schedulerGateway, PlaceCoverageStore placeCoverageStore,
      LibraryAnalysisPreferences analysisPreferences,
      FamilySharedPersonCatalog familySharedCatalog, PersonNamingPipeline namingPipeline,
      AuthTokenStore tokenStore) {
    return new PeopleViewModel(repository, clustersSnapshotStore, centroidCache, scanProgressStore, schedulerGateway, placeCoverageStore, analysisPreferences, familySharedCatalog, namingPipeline, tokenStore);
  }
}
