/*
 * Supplies EventAlbumAutoCollectPreviewStore objects built from an Android Context. Each get()
 * reads the context provider and constructs a new store; the factory holds no instance between
 * calls.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumAutoCollectPreviewStore_Factory implements Factory<EventAlbumAutoCollectPreviewStore> {
  private final Provider<Context> contextProvider;

  private EventAlbumAutoCollectPreviewStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventAlbumAutoCollectPreviewStore get() {
    return newInstance(contextProvider.get());
  }

  public static EventAlbumAutoCollectPreviewStore_Factory create(
      Provider<Context> contextProvider) {
    return new EventAlbumAutoCollectPreviewStore_Factory(contextProvider);
  }

  /**
   * Direct construction path that get() uses; it also works without a provider.
   */
  public static EventAlbumAutoCollectPreviewStore newInstance(Context context) {
    return new EventAlbumAutoCollectPreviewStore(context);
  }
}
