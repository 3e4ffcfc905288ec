/*
 * Supplies AlbumRollingFifoEnforcer instances to Dagger from providers for three album stores, the
 * rolling album id store and the database. create only stores the providers, get resolves all five
 * at call time, and newInstance passes them to the constructor in the same positional order.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumRollingFifoEnforcer_Factory implements Factory<AlbumRollingFifoEnforcer> {
  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> snapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Private, so a factory can only come from create, and no provider is invoked until get runs.
   */
  private AlbumRollingFifoEnforcer_Factory(Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.membershipStoreProvider = membershipStoreProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AlbumRollingFifoEnforcer get() {
    // Every call asks each provider again and builds a new enforcer, so whether enforcers share
    // one store or database instance depends on how those providers are scoped, not on this
    // factory.
    return newInstance(membershipStoreProvider.get(), snapshotStoreProvider.get(), contributeTargetStoreProvider.get(), rollingAlbumIdStoreProvider.get(), databaseProvider.get());
  }

  public static AlbumRollingFifoEnforcer_Factory create(
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new AlbumRollingFifoEnforcer_Factory(membershipStoreProvider, snapshotStoreProvider, contributeTargetStoreProvider, rollingAlbumIdStoreProvider, databaseProvider);
  }

  /**
   * Lets a caller that already holds the five dependencies build an enforcer without providers;
   * get goes through it too, so both paths share one constructor call and argument order.
   */
  public static AlbumRollingFifoEnforcer newInstance(
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore snapshotStore,
      AlbumContributeTargetStore contributeTargetStore,
      RollingAlbumIdStore rollingAlbumIdStore, SysaTraDatabase database) {
    return new AlbumRollingFifoEnforcer(membershipStore, snapshotStore, contributeTargetStore, rollingAlbumIdStore, database);
  }
}
