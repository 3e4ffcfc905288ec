/*
 * Produces AlbumMembershipFingerprintRegistrar objects by resolving a repository, the database, a
 * DeviceIdProvider and the cloud-sync preference store, then calling the constructor through
 * newInstance. create is the only way to obtain the factory, and each get call builds a new
 * registrar.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.common.DeviceIdProvider;
import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumMembershipFingerprintRegistrar_Factory implements Factory<AlbumMembershipFingerprintRegistrar> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Despite its name, this field holds a Provider of DeviceIdProvider. get calls it once to obtain
   * the DeviceIdProvider object the registrar receives, not a device id.
   */
  private final Provider<DeviceIdProvider> deviceIdProvider;

  private final Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider;

  private AlbumMembershipFingerprintRegistrar_Factory(
      Provider<SysaTraRepository> repositoryProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<DeviceIdProvider> deviceIdProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.deviceIdProvider = deviceIdProvider;
    this.cloudSyncPreferenceStoreProvider = cloudSyncPreferenceStoreProvider;
  }

  @Override
  public AlbumMembershipFingerprintRegistrar get() {
    // Providers are called in argument order. An exception from any of them leaves get without a
    // registrar, after the earlier providers have already run.
    return newInstance(repositoryProvider.get(), databaseProvider.get(), deviceIdProvider.get(), cloudSyncPreferenceStoreProvider.get());
  }

  public static AlbumMembershipFingerprintRegistrar_Factory create(
      Provider<SysaTraRepository> repositoryProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<DeviceIdProvider> deviceIdProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider) {
    return new AlbumMembershipFingerprintRegistrar_Factory(repositoryProvider, databaseProvider, deviceIdProvider, cloudSyncPreferenceStoreProvider);
  }

  public static AlbumMembershipFingerprintRegistrar newInstance(SysaTraRepository repository,
      SysaTraDatabase database, DeviceIdProvider deviceIdProvider,
      AlbumCloudSyncPreferenceStore cloudSyncPreferenceStore) {
    return new AlbumMembershipFingerprintRegistrar(repository, database, deviceIdProvider, cloudSyncPreferenceStore);
  }
}
