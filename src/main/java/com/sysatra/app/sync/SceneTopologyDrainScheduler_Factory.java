/*
 * Dagger factory for SceneTopologyDrainScheduler. It takes the scene-topology outbox, the
 * foreground work coordinator, the network monitor and the auth token store as lazy providers and
 * resolves none of them until get is called. get then resolves them and calls the scheduler's
 * constructor through newInstance.
 */
package com.sysatra.app.sync;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;
import com.sysatra.feature.timeline.SceneTopologyOutbox;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SceneTopologyDrainScheduler_Factory implements Factory<SceneTopologyDrainScheduler> {
  private final Provider<SceneTopologyOutbox> sceneTopologyOutboxProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private SceneTopologyDrainScheduler_Factory(
      Provider<SceneTopologyOutbox> sceneTopologyOutboxProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.sceneTopologyOutboxProvider = sceneTopologyOutboxProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public SceneTopologyDrainScheduler get() {
    // A new scheduler is built on each call, from freshly resolved provider values. Whether those
    // values are shared instances depends on how each provider is bound, not on this code.
    return newInstance(sceneTopologyOutboxProvider.get(), foregroundWorkCoordinatorProvider.get(), networkMonitorProvider.get(), tokenStoreProvider.get());
  }

  public static SceneTopologyDrainScheduler_Factory create(
      Provider<SceneTopologyOutbox> sceneTopologyOutboxProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new SceneTopologyDrainScheduler_Factory(sceneTopologyOutboxProvider, foregroundWorkCoordinatorProvider, networkMonitorProvider, tokenStoreProvider);
  }

  /**
   * Skips the providers and calls the constructor with ready values. The argument order here must
   * stay aligned with the four-parameter constructor, because get relies on this method too.
   */
  public static SceneTopologyDrainScheduler newInstance(SceneTopologyOutbox sceneTopologyOutbox,
      ForegroundWorkCoordinator foregroundWorkCoordinator, NetworkMonitor networkMonitor,
      AuthTokenStore tokenStore) {
    return new SceneTopologyDrainScheduler(sceneTopologyOutbox, foregroundWorkCoordinator, networkMonitor, tokenStore);
  }
}
