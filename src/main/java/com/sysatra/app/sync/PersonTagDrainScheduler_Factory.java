/*
 * Dagger factory that assembles a PersonTagDrainScheduler from four dependencies: the person-tag
 * outbox, the foreground work coordinator, the network monitor and the auth token store. Each
 * dependency is held as a Provider, so nothing is resolved when the factory is created. Only get
 * resolves them, in field order, and hands the results to newInstance.
 */
package com.sysatra.app.sync;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.ForegroundWorkCoordinator;
import com.sysatra.feature.shared.PersonTagOutbox;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonTagDrainScheduler_Factory implements Factory<PersonTagDrainScheduler> {
  private final Provider<PersonTagOutbox> personTagOutboxProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private PersonTagDrainScheduler_Factory(Provider<PersonTagOutbox> personTagOutboxProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.personTagOutboxProvider = personTagOutboxProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public PersonTagDrainScheduler get() {
    // Every call resolves all four providers again and constructs a new scheduler. Any sharing of
    // one scheduler between callers has to come from scoping applied around this factory, not from
    // the factory itself.
    return newInstance(personTagOutboxProvider.get(), foregroundWorkCoordinatorProvider.get(), networkMonitorProvider.get(), tokenStoreProvider.get());
  }

  public static PersonTagDrainScheduler_Factory create(
      Provider<PersonTagOutbox> personTagOutboxProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new PersonTagDrainScheduler_Factory(personTagOutboxProvider, foregroundWorkCoordinatorProvider, networkMonitorProvider, tokenStoreProvider);
  }

  /**
   * Direct construction path for callers that already hold the four values. get funnels through
   * it, so the constructor's parameter order is fixed in one place.
   */
  public static PersonTagDrainScheduler newInstance(PersonTagOutbox personTagOutbox,
      ForegroundWorkCoordinator foregroundWorkCoordinator, NetworkMonitor networkMonitor,
      AuthTokenStore tokenStore) {
    return new PersonTagDrainScheduler(personTagOutbox, foregroundWorkCoordinator, networkMonitor, tokenStore);
  }
}
