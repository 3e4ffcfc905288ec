/*
 * Assembles an EventAlbumAutoCollectCoordinator from nineteen dependencies: context, database, the
 * auto-collect stores, album caches, auth, network and sync services. create() captures one
 * provider per dependency, and the private constructor only stores them. get() resolves them and
 * passes them by position to newInstance(), which invokes the coordinator's constructor. Seventeen
 * are resolved eagerly on every get(). The member defaults and the album sync service are wrapped
 * in Lazy handles instead, so neither is requested until the coordinator first calls get() on its
 * handle. Nothing is cached here, and each get() builds a new coordinator.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumListCacheStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AlbumPendingCreateStore;
import com.sysatra.core.datastore.AlbumPendingDeleteStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.core.datastore.MePersonStore;
import com.sysatra.core.network.NetworkMonitor;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumAutoCollectCoordinator_Factory implements Factory<EventAlbumAutoCollectCoordinator> {
  /**
   * Resolved first in get() because argument evaluation runs left to right; every later provider
   * is asked only after this one returns.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * The same settings-store type also reaches the date-rule sync and member-defaults factories in
   * this package; whether they end up sharing one object depends on what supplies these providers.
   */
  private final Provider<EventAlbumAutoCollectSettingsStore> settingsStoreProvider;

  private final Provider<EventAlbumDateRuleSync> dateRuleSyncProvider;

  /**
   * The ignore store and preview store (next field) are also injected into
   * EventAlbumAutoCollectMemberDefaults, so the coordinator and its defaults can both hold
   * references of these types.
   */
  private final Provider<EventAlbumAutoCollectIgnoreStore> ignoreStoreProvider;

  private final Provider<EventAlbumAutoCollectPreviewStore> previewStoreProvider;

  private final Provider<AlbumRejectionStore> rejectionStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider;

  private final Provider<AlbumListCacheStore> albumListCacheStoreProvider;

  private final Provider<AlbumPendingCreateStore> pendingCreateStoreProvider;

  private final Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider;

  /**
   * Never read with get() here; get() hands it to DoubleCheck.lazy. The defaults are therefore
   * resolved on the Lazy's first get() and reused after that. EventAlbumAutoCollectMemberDefaults
   * takes the coordinator as a Lazy in turn, so neither constructor needs the other object to
   * exist first.
   */
  private final Provider<EventAlbumAutoCollectMemberDefaults> memberDefaultsProvider;

  private final Provider<MePersonStore> mePersonStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<LibraryIndexBatchEventBus> batchEventBusProvider;

  private final Provider<EventAlbumMediaStoreProbe> mediaStoreProbeProvider;

  /**
   * Deferred the same way as the member defaults. Until the coordinator calls get() on its Lazy,
   * this provider is never asked for an AlbumSyncService.
   */
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  /**
   * Private, so factory instances come only from create(). It stores the providers and resolves
   * none of them, so building the factory builds no dependency.
   */
  private EventAlbumAutoCollectCoordinator_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<EventAlbumAutoCollectSettingsStore> settingsStoreProvider,
      Provider<EventAlbumDateRuleSync> dateRuleSyncProvider,
      Provider<EventAlbumAutoCollectIgnoreStore> ignoreStoreProvider,
      Provider<EventAlbumAutoCollectPreviewStore> previewStoreProvider,
      Provider<AlbumRejectionStore> rejectionStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumListCacheStore> albumListCacheStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> memberDefaultsProvider,
      Provider<MePersonStore> mePersonStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider,
      Provider<EventAlbumMediaStoreProbe> mediaStoreProbeProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.dateRuleSyncProvider = dateRuleSyncProvider;
    this.ignoreStoreProvider = ignoreStoreProvider;
    this.previewStoreProvider = previewStoreProvider;
    this.rejectionStoreProvider = rejectionStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.detailSnapshotStoreProvider = detailSnapshotStoreProvider;
    this.albumListCacheStoreProvider = albumListCacheStoreProvider;
    this.pendingCreateStoreProvider = pendingCreateStoreProvider;
    this.pendingDeleteStoreProvider = pendingDeleteStoreProvider;
    this.memberDefaultsProvider = memberDefaultsProvider;
    this.mePersonStoreProvider = mePersonStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.batchEventBusProvider = batchEventBusProvider;
    this.mediaStoreProbeProvider = mediaStoreProbeProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
  }

  @Override
  public EventAlbumAutoCollectCoordinator get() {
    // Each call resolves the seventeen eager dependencies in argument order and creates two fresh
    // DoubleCheck wrappers. Two coordinators from this factory therefore never share Lazy handles,
    // though the objects behind them may be the same if the providers return shared instances.
    return newInstance(contextProvider.get(), databaseProvider.get(), settingsStoreProvider.get(), dateRuleSyncProvider.get(), ignoreStoreProvider.get(), previewStoreProvider.get(), rejectionStoreProvider.get(), membershipStoreProvider.get(), detailSnapshotStoreProvider.get(), albumListCacheStoreProvider.get(), pendingCreateStoreProvider.get(), pendingDeleteStoreProvider.get(), DoubleCheck.lazy(memberDefaultsProvider), mePersonStoreProvider.get(), authTokenStoreProvider.get(), networkMonitorProvider.get(), batchEventBusProvider.get(), mediaStoreProbeProvider.get(), DoubleCheck.lazy(albumSyncServiceProvider));
  }

  /**
   * The parameter order must match the private constructor, which stores each provider in its
   * field; get() then reads the fields in the order newInstance() expects.
   */
  public static EventAlbumAutoCollectCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<EventAlbumAutoCollectSettingsStore> settingsStoreProvider,
      Provider<EventAlbumDateRuleSync> dateRuleSyncProvider,
      Provider<EventAlbumAutoCollectIgnoreStore> ignoreStoreProvider,
      Provider<EventAlbumAutoCollectPreviewStore> previewStoreProvider,
      Provider<AlbumRejectionStore> rejectionStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> detailSnapshotStoreProvider,
      Provider<AlbumListCacheStore> albumListCacheStoreProvider,
      Provider<AlbumPendingCreateStore> pendingCreateStoreProvider,
      Provider<AlbumPendingDeleteStore> pendingDeleteStoreProvider,
      Provider<EventAlbumAutoCollectMemberDefaults> memberDefaultsProvider,
      Provider<MePersonStore> mePersonStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider,
      Provider<EventAlbumMediaStoreProbe> mediaStoreProbeProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    return new EventAlbumAutoCollectCoordinator_Factory(contextProvider, databaseProvider, settingsStoreProvider, dateRuleSyncProvider, ignoreStoreProvider, previewStoreProvider, rejectionStoreProvider, membershipStoreProvider, detailSnapshotStoreProvider, albumListCacheStoreProvider, pendingCreateStoreProvider, pendingDeleteStoreProvider, memberDefaultsProvider, mePersonStoreProvider, authTokenStoreProvider, networkMonitorProvider, batchEventBusProvider, mediaStoreProbeProvider, albumSyncServiceProvider);
  }

  /**
   * Lets a caller build the coordinator without providers. The caller must supply the two Lazy
   * handles itself, and any Lazy implementation is accepted, so memoizing behaviour is then up to
   * the caller.
   */
  public static EventAlbumAutoCollectCoordinator newInstance(Context context,
      SysaTraDatabase database, EventAlbumAutoCollectSettingsStore settingsStore,
      EventAlbumDateRuleSync dateRuleSync, EventAlbumAutoCollectIgnoreStore ignoreStore,
      EventAlbumAutoCollectPreviewStore previewStore, AlbumRejectionStore rejectionStore,
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore detailSnapshotStore,
      AlbumListCacheStore albumListCacheStore, AlbumPendingCreateStore pendingCreateStore,
      AlbumPendingDeleteStore pendingDeleteStore,
      Lazy<EventAlbumAutoCollectMemberDefaults> memberDefaults, MePersonStore mePersonStore,
      AuthTokenStore authTokenStore, NetworkMonitor networkMonitor,
      LibraryIndexBatchEventBus batchEventBus, EventAlbumMediaStoreProbe mediaStoreProbe,
      Lazy<AlbumSyncService> albumSyncService) {
    // Forwards all nineteen arguments to the coordinator constructor in the order they were
    // received, with no checks or defaults added.
    return new EventAlbumAutoCollectCoordinator(context, database, settingsStore, dateRuleSync, ignoreStore, previewStore, rejectionStore, membershipStore, detailSnapshotStore, albumListCacheStore, pendingCreateStore, pendingDeleteStore, memberDefaults, mePersonStore, authTokenStore, networkMonitor, batchEventBus, mediaStoreProbe, albumSyncService);
  }
}
