/*
 * Produces AlbumsTabBadgeViewModel for Dagger from the shared album unseen store and the auth
 * token store; this is the binding that AlbumsTabBadgeViewModel_HiltModules.BindsModule places
 * into the Hilt view model map.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.shared.SharedAlbumUnseenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumsTabBadgeViewModel_Factory implements Factory<AlbumsTabBadgeViewModel> {
  private final Provider<SharedAlbumUnseenStore> unseenStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private AlbumsTabBadgeViewModel_Factory(Provider<SharedAlbumUnseenStore> unseenStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.unseenStoreProvider = unseenStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public AlbumsTabBadgeViewModel get() {
    // Each call constructs a new view model from whatever unseen store and auth token store the
    // providers currently supply.
    return newInstance(unseenStoreProvider.get(), authTokenStoreProvider.get());
  }

  public static AlbumsTabBadgeViewModel_Factory create(
      Provider<SharedAlbumUnseenStore> unseenStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    return new AlbumsTabBadgeViewModel_Factory(unseenStoreProvider, authTokenStoreProvider);
  }

  public static AlbumsTabBadgeViewModel newInstance(SharedAlbumUnseenStore unseenStore,
      AuthTokenStore authTokenStore) {
    return new AlbumsTabBadgeViewModel(unseenStore, authTokenStore);
  }
}
