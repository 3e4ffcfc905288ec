/*
 * Creates WidgetFeedCoordinator instances for dependency injection from twelve providers: a
 * Context, the widget feed store, publisher and notifier, several album datastores, the database,
 * repository, token store, network monitor and album lifecycle event bus. create wraps the
 * providers once, get resolves each of them on every call and passes the results to newInstance,
 * and newInstance is the sole caller of the coordinator constructor.
 * WidgetFeedRefreshWorker_Factory obtains its coordinator through a provider of this type, so each
 * worker built there leads to a get here unless that provider is bound to reuse one coordinator.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.RollingAlbumIdStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.core.widgetfeed.WidgetFeedNotifier;
import com.sysatra.core.widgetfeed.WidgetFeedPublisher;
import com.sysatra.core.widgetfeed.WidgetFeedStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetFeedCoordinator_Factory implements Factory<WidgetFeedCoordinator> {
  /**
   * Kept as a provider so the Context is read when a coordinator is built, not when this factory
   * is created.
   */
  private final Provider<Context> contextProvider;

  private final Provider<WidgetFeedStore> storeProvider;

  private final Provider<WidgetFeedPublisher> publisherProvider;

  private final Provider<WidgetFeedNotifier> notifierProvider;

  private final Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> snapshotStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  /**
   * Private to force construction through create; the stored providers are not touched until get
   * runs, so building the factory never creates a coordinator.
   */
  private WidgetFeedCoordinator_Factory(Provider<Context> contextProvider,
      Provider<WidgetFeedStore> storeProvider, Provider<WidgetFeedPublisher> publisherProvider,
      Provider<WidgetFeedNotifier> notifierProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.publisherProvider = publisherProvider;
    this.notifierProvider = notifierProvider;
    this.rollingAlbumIdStoreProvider = rollingAlbumIdStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public WidgetFeedCoordinator get() {
    // Arguments are evaluated left to right, so the Context provider is resolved first and the
    // event bus provider last; if one provider throws, the later ones are never asked and no
    // coordinator is built.
    return newInstance(contextProvider.get(), storeProvider.get(), publisherProvider.get(), notifierProvider.get(), rollingAlbumIdStoreProvider.get(), membershipStoreProvider.get(), snapshotStoreProvider.get(), databaseProvider.get(), repositoryProvider.get(), tokenStoreProvider.get(), networkMonitorProvider.get(), eventBusProvider.get());
  }

  /**
   * Static wiring entry that only wraps the providers; because all twelve types differ, passing
   * them in the wrong order fails to compile and cannot misroute a dependency.
   */
  public static WidgetFeedCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<WidgetFeedStore> storeProvider, Provider<WidgetFeedPublisher> publisherProvider,
      Provider<WidgetFeedNotifier> notifierProvider,
      Provider<RollingAlbumIdStore> rollingAlbumIdStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider) {
    return new WidgetFeedCoordinator_Factory(contextProvider, storeProvider, publisherProvider, notifierProvider, rollingAlbumIdStoreProvider, membershipStoreProvider, snapshotStoreProvider, databaseProvider, repositoryProvider, tokenStoreProvider, networkMonitorProvider, eventBusProvider);
  }

  /**
   * Builds the coordinator directly from resolved dependencies, passing them unchanged in the
   * coordinator constructor's order.
   */
  public static WidgetFeedCoordinator newInstance(Context context, WidgetFeedStore store,
      WidgetFeedPublisher publisher, WidgetFeedNotifier notifier,
      RollingAlbumIdStore rollingAlbumIdStore, AlbumMembershipLocalStore membershipStore,
      AlbumDetailSnapshotStore snapshotStore, SysaTraDatabase database,
      SysaTraRepository repository, AuthTokenStore tokenStore, NetworkMonitor networkMonitor,
      AlbumLifecycleEventBus eventBus) {
    return new WidgetFeedCoordinator(context, store, publisher, notifier, rollingAlbumIdStore, membershipStore, snapshotStore, database, repository, tokenStore, networkMonitor, eventBus);
  }
}
