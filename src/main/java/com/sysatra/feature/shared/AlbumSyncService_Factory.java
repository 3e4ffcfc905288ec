/*
 * Builds AlbumSyncService objects for Dagger. The factory keeps one provider for each of the 27
 * constructor dependencies and resolves 25 of them on every get(). The event-album auto-collect
 * coordinator and the person-tag publisher are instead handed over as Lazy handles that stay
 * unresolved until the service asks for them. All 27 values go, in constructor order, to
 * newInstance, which calls the constructor. The constructor here is private, so create() is the
 * only way to obtain the factory. Code that already holds the values can call newInstance directly
 * and skip the providers.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore;
import com.sysatra.core.datastore.AlbumCloudSyncScope;
import com.sysatra.core.datastore.AlbumContributeTargetStore;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumLocalIdRemapper;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AlbumPendingDeleteStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.UnconfirmedAssetsNeedIndexingEventBus;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumSyncService_Factory implements Factory<AlbumSyncService> {
  /**
   * Each provider field is final and is set once by the constructor. get() reads all of them on
   * every call, so the factory keeps no per-call state and one instance can serve any number of
   * requests.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider;

  private final Provider<AlbumLocalIdRemapper> localIdRemapperProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumContributeTargetStore> contributeTargetStoreProvider;

  /**
   * The fingerprint sync and the three drains below (image, video, live motion) are resolved
   * eagerly. Building a service therefore builds, or looks up, all four of them at that moment.
   */
  private final Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider;

  private final Provider<AlbumShareImageDrain> shareImageDrainProvider;

  private final Provider<AlbumShareVideoDrain> shareVideoDrainProvider;

  private final Provider<AlbumLiveMotionDrain> liveMotionDrainProvider;

  private final Provider<SharedAlbumLocalWipe> localWipeProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  private final Provider<UnconfirmedAssetsNeedIndexingEventBus> unconfirmedEventBusProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider;

  private final Provider<AlbumCloudSyncScope> cloudSyncScopeProvider;

  private final Provider<AlbumRollingFifoEnforcer> rollingFifoEnforcerProvider;

  private final Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider;

  /**
   * Not resolved in get(). This provider is wrapped with DoubleCheck.lazy, so the coordinator is
   * created only when the service first calls get() on its Lazy, and that same object is returned
   * afterwards.
   */
  private final Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider;

  private final Provider<EventAlbumAutoCollectIgnoreStore> eventAutoCollectIgnoreStoreProvider;

  private final Provider<EventAlbumAutoCollectPreviewStore> eventAutoCollectPreviewStoreProvider;

  private final Provider<AlbumRejectionStore> albumRejectionStoreProvider;

  /**
   * Deferred the same way as the auto-collect coordinator. If the service never calls get() on its
   * Lazy, this provider is never called.
   */
  private final Provider<PersonTagPublisher> personTagPublisherProvider;

  /**
   * This is the last argument that get() resolves, because Java evaluates arguments left to right.
   * Every provider listed before it has already been called by the time it runs.
   */
  private final Provider<ContentIdentityNamespaceMigration> contentIdentityNamespaceMigrationProvider;

  private AlbumSyncService_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<AlbumLocalIdRemapper> localIdRemapperProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<AlbumShareImageDrain> shareImageDrainProvider,
      Provider<AlbumShareVideoDrain> shareVideoDrainProvider,
      Provider<AlbumLiveMotionDrain> liveMotionDrainProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<UnconfirmedAssetsNeedIndexingEventBus> unconfirmedEventBusProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider,
      Provider<AlbumCloudSyncScope> cloudSyncScopeProvider,
      Provider<AlbumRollingFifoEnforcer> rollingFifoEnforcerProvider,
      Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<EventAlbumAutoCollectIgnoreStore> eventAutoCollectIgnoreStoreProvider,
      Provider<EventAlbumAutoCollectPreviewStore> eventAutoCollectPreviewStoreProvider,
      Provider<AlbumRejectionStore> albumRejectionStoreProvider,
      Provider<PersonTagPublisher> personTagPublisherProvider,
      Provider<ContentIdentityNamespaceMigration> contentIdentityNamespaceMigrationProvider) {
    // The constructor only stores the providers. No dependency is created while the factory itself
    // is built.
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.pendingDeleteStoreProvider = pendingDeleteStoreProvider;
    this.localIdRemapperProvider = localIdRemapperProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.contributeTargetStoreProvider = contributeTargetStoreProvider;
    this.fingerprintSyncProvider = fingerprintSyncProvider;
    this.shareImageDrainProvider = shareImageDrainProvider;
    this.shareVideoDrainProvider = shareVideoDrainProvider;
    this.liveMotionDrainProvider = liveMotionDrainProvider;
    this.localWipeProvider = localWipeProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.eventBusProvider = eventBusProvider;
    this.unconfirmedEventBusProvider = unconfirmedEventBusProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.cloudSyncPreferenceStoreProvider = cloudSyncPreferenceStoreProvider;
    this.cloudSyncScopeProvider = cloudSyncScopeProvider;
    this.rollingFifoEnforcerProvider = rollingFifoEnforcerProvider;
    this.eventAutoCollectSettingsStoreProvider = eventAutoCollectSettingsStoreProvider;
    this.eventAlbumAutoCollectCoordinatorProvider = eventAlbumAutoCollectCoordinatorProvider;
    this.eventAutoCollectIgnoreStoreProvider = eventAutoCollectIgnoreStoreProvider;
    this.eventAutoCollectPreviewStoreProvider = eventAutoCollectPreviewStoreProvider;
    this.albumRejectionStoreProvider = albumRejectionStoreProvider;
    this.personTagPublisherProvider = personTagPublisherProvider;
    this.contentIdentityNamespaceMigrationProvider = contentIdentityNamespaceMigrationProvider;
  }

  @Override
  public AlbumSyncService get() {
    // A new AlbumSyncService is constructed on every call, and nothing is cached here. Whether
    // callers share one service depends on a scope applied outside this class. The arguments
    // resolve left to right, from the repository through to the namespace migration. If a provider
    // throws, the constructor never runs, although providers called earlier may already have
    // produced their values. Both DoubleCheck.lazy wrappers are created fresh per call, so each
    // service gets its own memoised Lazy, whose first get() calls the provider once.
    return newInstance(repositoryProvider.get(), tokenStoreProvider.get(), membershipStoreProvider.get(), pendingCreateStoreProvider.get(), pendingDeleteStoreProvider.get(), localIdRemapperProvider.get(), detailSnapshotStoreProvider.get(), contributeTargetStoreProvider.get(), fingerprintSyncProvider.get(), shareImageDrainProvider.get(), shareVideoDrainProvider.get(), liveMotionDrainProvider.get(), localWipeProvider.get(), networkMonitorProvider.get(), eventBusProvider.get(), unconfirmedEventBusProvider.get(), foregroundWorkCoordinatorProvider.get(), cloudSyncPreferenceStoreProvider.get(), cloudSyncScopeProvider.get(), rollingFifoEnforcerProvider.get(), eventAutoCollectSettingsStoreProvider.get(), DoubleCheck.lazy(eventAlbumAutoCollectCoordinatorProvider), eventAutoCollectIgnoreStoreProvider.get(), eventAutoCollectPreviewStoreProvider.get(), albumRejectionStoreProvider.get(), DoubleCheck.lazy(personTagPublisherProvider), contentIdentityNamespaceMigrationProvider.get());
  }

  /**
   * Wraps the given providers without calling any of them. The parameter order mirrors the fields,
   * newInstance and the service constructor. Because every parameter has a distinct Provider type,
   * passing two of them in swapped positions fails to compile rather than wiring the wrong store
   * into the service.
   */
  public static AlbumSyncService_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<AlbumLocalIdRemapper> localIdRemapperProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumContributeTargetStore> contributeTargetStoreProvider,
      Provider<AlbumFlushFingerprintSync> fingerprintSyncProvider,
      Provider<AlbumShareImageDrain> shareImageDrainProvider,
      Provider<AlbumShareVideoDrain> shareVideoDrainProvider,
      Provider<AlbumLiveMotionDrain> liveMotionDrainProvider,
      Provider<SharedAlbumLocalWipe> localWipeProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider,
      Provider<UnconfirmedAssetsNeedIndexingEventBus> unconfirmedEventBusProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<AlbumCloudSyncPreferenceStore> cloudSyncPreferenceStoreProvider,
      Provider<AlbumCloudSyncScope> cloudSyncScopeProvider,
      Provider<AlbumRollingFifoEnforcer> rollingFifoEnforcerProvider,
      Provider<EventAlbumAutoCollectSettingsStore> eventAutoCollectSettingsStoreProvider,
      Provider<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinatorProvider,
      Provider<EventAlbumAutoCollectIgnoreStore> eventAutoCollectIgnoreStoreProvider,
      Provider<EventAlbumAutoCollectPreviewStore> eventAutoCollectPreviewStoreProvider,
      Provider<AlbumRejectionStore> albumRejectionStoreProvider,
      Provider<PersonTagPublisher> personTagPublisherProvider,
      Provider<ContentIdentityNamespaceMigration> contentIdentityNamespaceMigrationProvider) {
    // The same provider references are stored and are not copied or wrapped. The returned factory
    // therefore sees whatever each provider supplies at the time get() runs, not at the time
    // create() runs.
    return new AlbumSyncService_Factory(repositoryProvider, tokenStoreProvider, membershipStoreProvider, pendingCreateStoreProvider, pendingDeleteStoreProvider, localIdRemapperProvider, detailSnapshotStoreProvider, contributeTargetStoreProvider, fingerprintSyncProvider, shareImageDrainProvider, shareVideoDrainProvider, liveMotionDrainProvider, localWipeProvider, networkMonitorProvider, eventBusProvider, unconfirmedEventBusProvider, foregroundWorkCoordinatorProvider, cloudSyncPreferenceStoreProvider, cloudSyncScopeProvider, rollingFifoEnforcerProvider, eventAutoCollectSettingsStoreProvider, eventAlbumAutoCollectCoordinatorProvider, eventAutoCollectIgnoreStoreProvider, eventAutoCollectPreviewStoreProvider, albumRejectionStoreProvider, personTagPublisherProvider, contentIdentityNamespaceMigrationProvider);
  }

  /**
   * Calls the constructor with values that are already resolved, so callers such as tests can
   * build a service without any providers. Only the coordinator and the publisher arrive as Lazy.
   * Every other argument must already be a finished object. No argument is checked for null in
   * this method.
   */
  public static AlbumSyncService newInstance(SysaTraRepository repository,
      AuthTokenStore tokenStore, AlbumMembershipLocalStore membershipStore,
      AlbumPendingCreateStore pendingCreateStore, AlbumPendingDeleteStore pendingDeleteStore,
      AlbumLocalIdRemapper localIdRemapper, AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumContributeTargetStore contributeTargetStore,
      AlbumFlushFingerprintSync fingerprintSync, AlbumShareImageDrain shareImageDrain,
      AlbumShareVideoDrain shareVideoDrain, AlbumLiveMotionDrain liveMotionDrain,
      SharedAlbumLocalWipe localWipe, NetworkMonitor networkMonitor,
      AlbumLifecycleEventBus eventBus, UnconfirmedAssetsNeedIndexingEventBus unconfirmedEventBus,
      ForegroundWorkCoordinator foregroundWorkCoordinator,
      AlbumCloudSyncPreferenceStore cloudSyncPreferenceStore, AlbumCloudSyncScope cloudSyncScope,
      AlbumRollingFifoEnforcer rollingFifoEnforcer,
      EventAlbumAutoCollectSettingsStore eventAutoCollectSettingsStore,
      Lazy<EventAlbumAutoCollectCoordinator> eventAlbumAutoCollectCoordinator,
      EventAlbumAutoCollectIgnoreStore eventAutoCollectIgnoreStore,
      EventAlbumAutoCollectPreviewStore eventAutoCollectPreviewStore,
      AlbumRejectionStore albumRejectionStore, Lazy<PersonTagPublisher> personTagPublisher,
      ContentIdentityNamespaceMigration contentIdentityNamespaceMigration) {
    // Arguments are passed positionally in the constructor's order, so adding or reordering a
    // dependency means changing the fields, the constructor, get(), create() and this call
    // together.
    return new AlbumSyncService(repository, tokenStore, membershipStore, pendingCreateStore, pendingDeleteStore, localIdRemapper, detailSnapshotStore, contributeTargetStore, fingerprintSync, shareImageDrain, shareVideoDrain, liveMotionDrain, localWipe, networkMonitor, eventBus, unconfirmedEventBus, foregroundWorkCoordinator, cloudSyncPreferenceStore, cloudSyncScope, rollingFifoEnforcer, eventAutoCollectSettingsStore, eventAlbumAutoCollectCoordinator, eventAutoCollectIgnoreStore, eventAutoCollectPreviewStore, albumRejectionStore, personTagPublisher, contentIdentityNamespaceMigration);
  }
}
