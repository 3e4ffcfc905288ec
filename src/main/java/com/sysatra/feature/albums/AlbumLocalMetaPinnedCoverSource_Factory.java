/*
 * Creates AlbumLocalMetaPinnedCoverSource objects for Dagger, pairing the album local metadata
 * store with the auth token store. Each get resolves both providers afresh and passes them,
 * metadata store first, through newInstance to the cover source constructor.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLocalMetaPinnedCoverSource_Factory implements Factory<AlbumLocalMetaPinnedCoverSource> {
  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private AlbumLocalMetaPinnedCoverSource_Factory(
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.localMetaStoreProvider = localMetaStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public AlbumLocalMetaPinnedCoverSource get() {
    // Both dependencies are resolved on every call; the factory caches neither them nor the cover
    // source it returns.
    return newInstance(localMetaStoreProvider.get(), authTokenStoreProvider.get());
  }

  public static AlbumLocalMetaPinnedCoverSource_Factory create(
      Provider<AlbumLocalMetaStore> localMetaStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    return new AlbumLocalMetaPinnedCoverSource_Factory(localMetaStoreProvider, authTokenStoreProvider);
  }

  public static AlbumLocalMetaPinnedCoverSource newInstance(AlbumLocalMetaStore localMetaStore,
      AuthTokenStore authTokenStore) {
    return new AlbumLocalMetaPinnedCoverSource(localMetaStore, authTokenStore);
  }
}
