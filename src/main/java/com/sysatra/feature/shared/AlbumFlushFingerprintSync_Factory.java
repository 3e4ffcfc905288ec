/*
 * Supplies AlbumFlushFingerprintSync objects by resolving seven providers and passing the results
 * to its constructor. Those providers are the database, four datastore stores, a
 * ContentIdentityPreparer and an UnindexedAssetSnapshotSource. create stores the providers, get
 * pulls one value from each in parameter order and calls newInstance, and newInstance is the
 * single place that invokes the constructor. Several other factories in this package take a
 * Provider<AlbumFlushFingerprintSync>, so this type is a shared dependency. Nothing here caches
 * the result, so each get call makes a new object.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumFlushFingerprintSync_Factory implements Factory<AlbumFlushFingerprintSync> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  /**
   * ContentIdentityPreparer and UnindexedAssetSnapshotSource live in this same package, which is
   * why neither is imported.
   */
  private final Provider<ContentIdentityPreparer> identityPreparerProvider;

  private final Provider<UnindexedAssetSnapshotSource> unindexedSnapshotSourceProvider;

  /**
   * Private, so instances come only from create; the stored field order mirrors the constructor's
   * parameter order.
   */
  private AlbumFlushFingerprintSync_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContentIdentityPreparer> identityPreparerProvider,
      Provider<UnindexedAssetSnapshotSource> unindexedSnapshotSourceProvider) {
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.cloudSyncPreferenceStoreProvider = cloudSyncPreferenceStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.identityPreparerProvider = identityPreparerProvider;
    this.unindexedSnapshotSourceProvider = unindexedSnapshotSourceProvider;
  }

  @Override
  public AlbumFlushFingerprintSync get() {
    // Every call resolves all seven providers anew. An exception from any provider aborts the call
    // after the providers before it in the argument list have already been invoked.
    return newInstance(databaseProvider.get(), membershipStoreProvider.get(), cloudSyncPreferenceStoreProvider.get(), detailSnapshotStoreProvider.get(), contributeTargetStoreProvider.get(), identityPreparerProvider.get(), unindexedSnapshotSourceProvider.get());
  }

  public static AlbumFlushFingerprintSync_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<ContentIdentityPreparer> identityPreparerProvider,
      Provider<UnindexedAssetSnapshotSource> unindexedSnapshotSourceProvider) {
    return new AlbumFlushFingerprintSync_Factory(databaseProvider, membershipStoreProvider, cloudSyncPreferenceStoreProvider, detailSnapshotStoreProvider, contributeTargetStoreProvider, identityPreparerProvider, unindexedSnapshotSourceProvider);
  }

  /**
   * Takes dependencies that are already resolved, so a caller holding them can skip the providers.
   * get also routes through this method, so a change to the constructor's parameters only has to
   * be mirrored here, in create and in the fields.
   */
  public static AlbumFlushFingerprintSync newInstance(SysaTraDatabase database,
      AlbumMembershipLocalStore membershipStore,
      AlbumCloudSyncPreferenceStore cloudSyncPreferenceStore,
      AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumContributeTargetStore contributeTargetStore,
      ContentIdentityPreparer identityPreparer,
      UnindexedAssetSnapshotSource unindexedSnapshotSource) {
    return new AlbumFlushFingerprintSync(database, membershipStore, cloudSyncPreferenceStore, detailSnapshotStore, contributeTargetStore, identityPreparer, unindexedSnapshotSource);
  }
}
