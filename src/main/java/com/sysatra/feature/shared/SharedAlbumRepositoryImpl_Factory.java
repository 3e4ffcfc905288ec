/*
 * Supplies SharedAlbumRepositoryImpl from three providers: the network repository, the fixture
 * loader and the original request store. get() reads each provider once per call, in that order,
 * and passes the values to newInstance, so every call builds a new repository object.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAlbumRepositoryImpl_Factory implements Factory<SharedAlbumRepositoryImpl> {
  private final Provider<SysaTraRepository> sysaTraRepositoryProvider;

  private final Provider<SharedAlbumFixtureLoader> fixtureLoaderProvider;

  private final Provider<OriginalRequestStore> originalRequestStoreProvider;

  private SharedAlbumRepositoryImpl_Factory(Provider<SysaTraRepository> sysaTraRepositoryProvider,
      Provider<SharedAlbumFixtureLoader> fixtureLoaderProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider) {
    this.sysaTraRepositoryProvider = sysaTraRepositoryProvider;
    this.fixtureLoaderProvider = fixtureLoaderProvider;
    this.originalRequestStoreProvider = originalRequestStoreProvider;
  }

  @Override
  public SharedAlbumRepositoryImpl get() {
    // The fixture loader arrives through its own provider, so the scope of that binding decides
    // whether repositories share one loader.
    return newInstance(sysaTraRepositoryProvider.get(), fixtureLoaderProvider.get(), originalRequestStoreProvider.get());
  }

  public static SharedAlbumRepositoryImpl_Factory create(
      Provider<SysaTraRepository> sysaTraRepositoryProvider,
      Provider<SharedAlbumFixtureLoader> fixtureLoaderProvider,
      Provider<OriginalRequestStore> originalRequestStoreProvider) {
    return new SharedAlbumRepositoryImpl_Factory(sysaTraRepositoryProvider, fixtureLoaderProvider, originalRequestStoreProvider);
  }

  /**
   * The argument order here must match both get() and the constructor.
   */
  public static SharedAlbumRepositoryImpl newInstance(SysaTraRepository sysaTraRepository,
      SharedAlbumFixtureLoader fixtureLoader, OriginalRequestStore originalRequestStore) {
    return new SharedAlbumRepositoryImpl(sysaTraRepository, fixtureLoader, originalRequestStore);
  }
}
