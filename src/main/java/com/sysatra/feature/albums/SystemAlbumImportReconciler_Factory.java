/*
 * Builds SystemAlbumImportReconciler for Dagger from two providers, one for
 * SystemAlbumImportService and one for LibraryIndexBatchEventBus. create stores them, get resolves
 * both on each call and hands them to newInstance, and newInstance calls the reconciler's
 * constructor in the same order. The import service is itself a graph dependency, so resolving it
 * here can build its own dependencies too.
 */
package com.sysatra.feature.albums;

import com.sysatra.core.datastore.LibraryIndexBatchEventBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SystemAlbumImportReconciler_Factory implements Factory<SystemAlbumImportReconciler> {
  private final Provider<SystemAlbumImportService> importServiceProvider;

  private final Provider<LibraryIndexBatchEventBus> batchEventBusProvider;

  private SystemAlbumImportReconciler_Factory(
      Provider<SystemAlbumImportService> importServiceProvider,
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider) {
    this.importServiceProvider = importServiceProvider;
    this.batchEventBusProvider = batchEventBusProvider;
  }

  @Override
  public SystemAlbumImportReconciler get() {
    // Resolves the import service before the event bus, matching the constructor's parameter
    // order; an exception from either provider aborts construction.
    return newInstance(importServiceProvider.get(), batchEventBusProvider.get());
  }

  public static SystemAlbumImportReconciler_Factory create(
      Provider<SystemAlbumImportService> importServiceProvider,
      Provider<LibraryIndexBatchEventBus> batchEventBusProvider) {
    return new SystemAlbumImportReconciler_Factory(importServiceProvider, batchEventBusProvider);
  }

  public static SystemAlbumImportReconciler newInstance(SystemAlbumImportService importService,
      LibraryIndexBatchEventBus batchEventBus) {
    return new SystemAlbumImportReconciler(importService, batchEventBus);
  }
}
