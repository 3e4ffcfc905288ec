/*
 * Dagger factory that builds AlbumCloudSyncScope around an AlbumCloudSyncPreferenceStore taken
 * from a provider.
 */
package com.sysatra.core.datastore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AlbumCloudSyncScope_Factory implements Factory<AlbumCloudSyncScope> {
  private final Provider<AlbumCloudSyncPreferenceStore> preferenceStoreProvider;

  private AlbumCloudSyncScope_Factory(Provider<AlbumCloudSyncPreferenceStore> preferenceStoreProvider) {
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public AlbumCloudSyncScope get() {
    // The store is fetched again at each get, so whether two scopes share one store depends on how
    // that provider is bound, not on this class.
    return newInstance(preferenceStoreProvider.get());
  }

  public static AlbumCloudSyncScope_Factory create(
      Provider<AlbumCloudSyncPreferenceStore> preferenceStoreProvider) {
    return new AlbumCloudSyncScope_Factory(preferenceStoreProvider);
  }

  public static AlbumCloudSyncScope newInstance(AlbumCloudSyncPreferenceStore preferenceStore) {
    return new AlbumCloudSyncScope(preferenceStore);
  }
}
