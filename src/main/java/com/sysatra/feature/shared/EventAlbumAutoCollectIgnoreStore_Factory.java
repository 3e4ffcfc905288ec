/*
 * Supplies EventAlbumAutoCollectIgnoreStore objects built from an Android Context. Each get()
 * reads the context provider and constructs a new store, because the factory caches nothing.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumAutoCollectIgnoreStore_Factory implements Factory<EventAlbumAutoCollectIgnoreStore> {
  private final Provider<Context> contextProvider;

  private EventAlbumAutoCollectIgnoreStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventAlbumAutoCollectIgnoreStore get() {
    return newInstance(contextProvider.get());
  }

  public static EventAlbumAutoCollectIgnoreStore_Factory create(
      Provider<Context> contextProvider) {
    return new EventAlbumAutoCollectIgnoreStore_Factory(contextProvider);
  }

  /**
   * Direct construction path that get() delegates to; it can also be called without any provider.
   */
  public static EventAlbumAutoCollectIgnoreStore newInstance(Context context) {
    return new EventAlbumAutoCollectIgnoreStore(context);
  }
}
