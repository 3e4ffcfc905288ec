/*
 * Assembles an AIRecommendationRebuildScheduler from nine collaborators: the network repository,
 * the database, the album lifecycle batch store, the album local meta store, the photo
 * recommendation state store, the album lifecycle recommendation service, the derived snapshot
 * store, the library scan progress store and the auth token store. create() only stores the nine
 * providers. get() resolves all of them on each call and passes them to newInstance in constructor
 * order. Code that already holds the nine objects can call newInstance and skip the providers.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.LibraryScanProgressStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AIRecommendationRebuildScheduler_Factory implements Factory<AIRecommendationRebuildScheduler> {
  /**
   * One provider is kept per constructor parameter, and the fields are declared in the same order
   * as the arguments in get(), create() and newInstance.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumLifecycleBatchStore> batchStoreProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  private final Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  /**
   * The constructor is private, so instances come only from create(), which takes the providers in
   * the same order.
   */
  private AIRecommendationRebuildScheduler_Factory(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumLifecycleBatchStore> batchStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.batchStoreProvider = batchStoreProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public AIRecommendationRebuildScheduler get() {
    // Providers are called left to right, repository first and auth token store last. If one
    // throws, the build stops before the rest are asked, and because nothing is cached, each
    // successful call makes a new scheduler.
    return newInstance(repositoryProvider.get(), databaseProvider.get(), batchStoreProvider.get(), localMetaStoreProvider.get(), recommendationStateStoreProvider.get(), recommendationServiceProvider.get(), derivedSnapshotStoreProvider.get(), scanProgressStoreProvider.get(), authTokenStoreProvider.get());
  }

  public static AIRecommendationRebuildScheduler_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumLifecycleBatchStore> batchStoreProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    // All nine parameter types differ, so an argument placed in the wrong position here fails to
    // compile instead of wiring the wrong object.
    return new AIRecommendationRebuildScheduler_Factory(repositoryProvider, databaseProvider, batchStoreProvider, localMetaStoreProvider, recommendationStateStoreProvider, recommendationServiceProvider, derivedSnapshotStoreProvider, scanProgressStoreProvider, authTokenStoreProvider);
  }

  public static AIRecommendationRebuildScheduler newInstance(SysaTraRepository repository,
      SysaTraDatabase database, AlbumLifecycleBatchStore batchStore,
      AlbumLocalMetaStore localMetaStore,
      PhotoRecommendationStateStore recommendationStateStore,
      AlbumLifecycleRecommendationService recommendationService,
      AlbumsDerivedSnapshotStore derivedSnapshotStore,
      LibraryScanProgressStore scanProgressStore, AuthTokenStore authTokenStore) {
    // This is a plain constructor call with no null checks, so whatever arguments arrive are
    // passed unchanged to AIRecommendationRebuildScheduler.
    return new AIRecommendationRebuildScheduler(repository, database, batchStore, localMetaStore, recommendationStateStore, recommendationService, derivedSnapshotStore, scanProgressStore, authTokenStore);
  }
}
