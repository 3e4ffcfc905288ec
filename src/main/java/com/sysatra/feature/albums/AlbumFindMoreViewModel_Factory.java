/*
 * Provides AlbumFindMoreViewModel instances to Dagger, giving the constructor a database, a
 * repository, a PhotoRecommendationStateStore and an AlbumLifecycleRecommendationService. create()
 * captures the four providers once and keeps them in final fields. Each get() call pulls a value
 * from every provider and forwards the values to newInstance(), so one factory can produce many
 * view models.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumFindMoreViewModel_Factory implements Factory<AlbumFindMoreViewModel> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider;

  private final Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider;

  private AlbumFindMoreViewModel_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider) {
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
    this.recommendationStateStoreProvider = recommendationStateStoreProvider;
    this.recommendationServiceProvider = recommendationServiceProvider;
  }

  @Override
  public AlbumFindMoreViewModel get() {
    // Each call yields a new view model; whether the four dependencies are shared between those
    // instances is decided by their own bindings, not here.
    return newInstance(databaseProvider.get(), repositoryProvider.get(), recommendationStateStoreProvider.get(), recommendationServiceProvider.get());
  }

  public static AlbumFindMoreViewModel_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<PhotoRecommendationStateStore> recommendationStateStoreProvider,
      Provider<AlbumLifecycleRecommendationService> recommendationServiceProvider) {
    return new AlbumFindMoreViewModel_Factory(databaseProvider, repositoryProvider, recommendationStateStoreProvider, recommendationServiceProvider);
  }

  /**
   * The parameter order must match the constructor of AlbumFindMoreViewModel, which this method
   * calls with the values unchanged.
   */
  public static AlbumFindMoreViewModel newInstance(SysaTraDatabase database,
      SysaTraRepository repository, PhotoRecommendationStateStore recommendationStateStore,
      AlbumLifecycleRecommendationService recommendationService) {
    return new AlbumFindMoreViewModel(database, repository, recommendationStateStore, recommendationService);
  }
}
