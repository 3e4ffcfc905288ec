/*
 * Builds AlbumCloudSyncSettingsViewModel from five providers: the cloud sync preference store,
 * album sync service, album sync scheduler, auth token store and rolling album ensure service.
 * create() keeps the providers. get() resolves them in that order and forwards the results to
 * newInstance(), which calls the constructor.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.albums.RollingAlbumEnsureService;
import com.sysatra.feature.shared.AlbumSyncScheduler;
import com.sysatra.feature.shared.AlbumSyncService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumCloudSyncSettingsViewModel_Factory implements Factory<AlbumCloudSyncSettingsViewModel> {
  /**
   * Each field holds a provider, not a resolved dependency, so nothing is looked up until get() is
   * called.
   */
  private final Provider<AlbumCloudSyncPreferenceStore> preferenceStoreProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<AlbumSyncScheduler> albumSyncSchedulerProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider;

  private AlbumCloudSyncSettingsViewModel_Factory(
      Provider<AlbumCloudSyncPreferenceStore> preferenceStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumSyncScheduler> albumSyncSchedulerProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider) {
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.albumSyncSchedulerProvider = albumSyncSchedulerProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.rollingAlbumEnsureServiceProvider = rollingAlbumEnsureServiceProvider;
  }

  @Override
  public AlbumCloudSyncSettingsViewModel get() {
    // Arguments are evaluated left to right, so the preference store is resolved first and the
    // rolling album service last. An exception from any provider stops the rest and no view model
    // is returned. Each successful call builds a new view model.
    return newInstance(preferenceStoreProvider.get(), albumSyncServiceProvider.get(), albumSyncSchedulerProvider.get(), authTokenStoreProvider.get(), rollingAlbumEnsureServiceProvider.get());
  }

  public static AlbumCloudSyncSettingsViewModel_Factory create(
      Provider<AlbumCloudSyncPreferenceStore> preferenceStoreProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<AlbumSyncScheduler> albumSyncSchedulerProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<RollingAlbumEnsureService> rollingAlbumEnsureServiceProvider) {
    return new AlbumCloudSyncSettingsViewModel_Factory(preferenceStoreProvider, albumSyncServiceProvider, albumSyncSchedulerProvider, authTokenStoreProvider, rollingAlbumEnsureServiceProvider);
  }

  /**
   * Accepts resolved dependencies directly. The parameter order matches the view model constructor
   * and the order used by get().
   */
  public static AlbumCloudSyncSettingsViewModel newInstance(
      AlbumCloudSyncPreferenceStore preferenceStore, AlbumSyncService albumSyncService,
      AlbumSyncScheduler albumSyncScheduler, AuthTokenStore authTokenStore,
      RollingAlbumEnsureService rollingAlbumEnsureService) {
    return new AlbumCloudSyncSettingsViewModel(preferenceStore, albumSyncService, albumSyncScheduler, authTokenStore, rollingAlbumEnsureService);
  }
}
