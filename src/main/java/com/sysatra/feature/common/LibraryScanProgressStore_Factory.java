/*
 * Builds LibraryScanProgressStore objects through Dagger's Factory interface: create keeps a
 * provider of LibraryScanProgressPersistence, and get resolves that persistence on each call and
 * passes it to newInstance, which runs the store's constructor.
 */
package com.sysatra.feature.common;

import com.sysatra.core.datastore.LibraryScanProgressPersistence;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanProgressStore_Factory implements Factory<LibraryScanProgressStore> {
  /**
   * The persistence is only fetched when get runs, not when create is called.
   */
  private final Provider<LibraryScanProgressPersistence> persistenceProvider;

  private LibraryScanProgressStore_Factory(
      Provider<LibraryScanProgressPersistence> persistenceProvider) {
    this.persistenceProvider = persistenceProvider;
  }

  @Override
  public LibraryScanProgressStore get() {
    // Each call builds a new store, and the factory caches neither the store nor the persistence.
    return newInstance(persistenceProvider.get());
  }

  public static LibraryScanProgressStore_Factory create(
      Provider<LibraryScanProgressPersistence> persistenceProvider) {
    return new LibraryScanProgressStore_Factory(persistenceProvider);
  }

  public static LibraryScanProgressStore newInstance(LibraryScanProgressPersistence persistence) {
    return new LibraryScanProgressStore(persistence);
  }
}
