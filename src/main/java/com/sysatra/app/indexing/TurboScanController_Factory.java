/*
 * Supplies TurboScanController objects for Dagger from providers of an Android Context, a scan
 * progress store and a library index scheduler. create only keeps the three providers. Each get()
 * resolves them in that order and passes the results to newInstance, which calls the constructor,
 * so every get() yields a new controller.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.feature.common.LibraryScanProgressStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TurboScanController_Factory implements Factory<TurboScanController> {
  private final Provider<Context> contextProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryIndexScheduler> schedulerProvider;

  private TurboScanController_Factory(Provider<Context> contextProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexScheduler> schedulerProvider) {
    this.contextProvider = contextProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.schedulerProvider = schedulerProvider;
  }

  /**
   * The providers are read on each call and never cached here, so the controller receives whatever
   * Context and store each provider returns at that moment.
   */
  @Override
  public TurboScanController get() {
    return newInstance(contextProvider.get(), scanProgressStoreProvider.get(), schedulerProvider.get());
  }

  public static TurboScanController_Factory create(Provider<Context> contextProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexScheduler> schedulerProvider) {
    return new TurboScanController_Factory(contextProvider, scanProgressStoreProvider, schedulerProvider);
  }

  public static TurboScanController newInstance(Context context,
      LibraryScanProgressStore scanProgressStore, LibraryIndexScheduler scheduler) {
    return new TurboScanController(context, scanProgressStore, scheduler);
  }
}
