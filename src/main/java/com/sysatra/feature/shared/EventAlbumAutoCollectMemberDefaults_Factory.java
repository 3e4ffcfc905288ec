/*
 * Builds EventAlbumAutoCollectMemberDefaults from the auto-collect settings, ignore and preview
 * stores, plus a deferred handle to the coordinator. get() resolves the three stores immediately
 * and wraps the coordinator provider with DoubleCheck.lazy. The coordinator is therefore requested
 * only when the defaults first call get() on that handle, and the same object is returned
 * afterwards. The coordinator receives these defaults as a Lazy too, so the two can be created
 * without either needing the other first.
 */
package com.sysatra.feature.shared;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumAutoCollectMemberDefaults_Factory implements Factory<EventAlbumAutoCollectMemberDefaults> {
  private final Provider<EventAlbumAutoCollectSettingsStore> settingsStoreProvider;

  private final Provider<EventAlbumAutoCollectIgnoreStore> ignoreStoreProvider;

  private final Provider<EventAlbumAutoCollectPreviewStore> previewStoreProvider;

  /**
   * Only ever passed to DoubleCheck.lazy and never resolved directly, so constructing the defaults
   * never triggers coordinator construction.
   */
  private final Provider<EventAlbumAutoCollectCoordinator> coordinatorProvider;

  private EventAlbumAutoCollectMemberDefaults_Factory(
      Provider<EventAlbumAutoCollectSettingsStore> settingsStoreProvider,
      Provider<EventAlbumAutoCollectIgnoreStore> ignoreStoreProvider,
      Provider<EventAlbumAutoCollectPreviewStore> previewStoreProvider,
      Provider<EventAlbumAutoCollectCoordinator> coordinatorProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.ignoreStoreProvider = ignoreStoreProvider;
    this.previewStoreProvider = previewStoreProvider;
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public EventAlbumAutoCollectMemberDefaults get() {
    // The three stores are resolved in argument order. A new DoubleCheck wrapper per call means
    // each defaults object keeps its own memoized coordinator reference.
    return newInstance(settingsStoreProvider.get(), ignoreStoreProvider.get(), previewStoreProvider.get(), DoubleCheck.lazy(coordinatorProvider));
  }

  public static EventAlbumAutoCollectMemberDefaults_Factory create(
      Provider<EventAlbumAutoCollectSettingsStore> settingsStoreProvider,
      Provider<EventAlbumAutoCollectIgnoreStore> ignoreStoreProvider,
      Provider<EventAlbumAutoCollectPreviewStore> previewStoreProvider,
      Provider<EventAlbumAutoCollectCoordinator> coordinatorProvider) {
    return new EventAlbumAutoCollectMemberDefaults_Factory(settingsStoreProvider, ignoreStoreProvider, previewStoreProvider, coordinatorProvider);
  }

  public static EventAlbumAutoCollectMemberDefaults newInstance(
      EventAlbumAutoCollectSettingsStore settingsStore,
      EventAlbumAutoCollectIgnoreStore ignoreStore,
      EventAlbumAutoCollectPreviewStore previewStore,
      Lazy<EventAlbumAutoCollectCoordinator> coordinator) {
    return new EventAlbumAutoCollectMemberDefaults(settingsStore, ignoreStore, previewStore, coordinator);
  }
}
