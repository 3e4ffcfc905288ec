/*
 * Builds SceneMutationSync instances for Dagger from seven providers, among them the database, the
 * scene topology outbox and the auth token store. create captures the providers, get resolves each
 * one and hands the results to newInstance, and newInstance calls the constructor directly.
 * Callers that already hold every dependency can call newInstance and skip the providers. Nothing
 * is cached here, so each get call builds a new SceneMutationSync. Whether its dependencies are
 * shared between instances depends only on how their providers are scoped.
 */
package com.sysatra.feature.timeline;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.shared.AlbumFlushFingerprintSync;
import com.sysatra.feature.shared.SharedAlbumPresentationPush;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SceneMutationSync_Factory implements Factory<SceneMutationSync> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<SceneTopologyOutbox> outboxProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<SharedAlbumPresentationPush> presentationPushProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  /**
   * Private, so create is the only way to obtain a factory. The providers are stored without null
   * checks, so a null provider fails with NullPointerException only when get is later called.
   */
  private SceneMutationSync_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<SceneTopologyOutbox> outboxProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<SharedAlbumPresentationPush> presentationPushProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.outboxProvider = outboxProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.presentationPushProvider = presentationPushProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public SceneMutationSync get() {
    // Java evaluates these arguments left to right, so the seven providers are resolved in
    // constructor order before SceneMutationSync is built. If one provider throws, the providers
    // after it are never asked and no instance is created.
    return newInstance(databaseProvider.get(), fingerprintSyncProvider.get(), outboxProvider.get(), detailSnapshotStoreProvider.get(), membershipStoreProvider.get(), presentationPushProvider.get(), authTokenStoreProvider.get());
  }

  public static SceneMutationSync_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<SceneTopologyOutbox> outboxProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<SharedAlbumPresentationPush> presentationPushProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    return new SceneMutationSync_Factory(databaseProvider, fingerprintSyncProvider, outboxProvider, detailSnapshotStoreProvider, membershipStoreProvider, presentationPushProvider, authTokenStoreProvider);
  }

  public static SceneMutationSync newInstance(SysaTraDatabase database,
      AlbumFlushFingerprintSync fingerprintSync, SceneTopologyOutbox outbox,
      AlbumDetailSnapshotStore detailSnapshotStore, AlbumMembershipLocalStore membershipStore,
      SharedAlbumPresentationPush presentationPush, AuthTokenStore authTokenStore) {
    // Parameter order mirrors the SceneMutationSync constructor. Adding or reordering a
    // constructor dependency must be matched here, in get, in create and in the private
    // constructor.
    return new SceneMutationSync(database, fingerprintSync, outbox, detailSnapshotStore, membershipStore, presentationPush, authTokenStore);
  }
}
