/*
 * Supplies EventAlbumAutoCollectSettingsStore objects built from an Android Context. Each get()
 * reads the context provider and calls the constructor, so repeated calls yield separate stores.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumAutoCollectSettingsStore_Factory implements Factory<EventAlbumAutoCollectSettingsStore> {
  private final Provider<Context> contextProvider;

  private EventAlbumAutoCollectSettingsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventAlbumAutoCollectSettingsStore get() {
    return newInstance(contextProvider.get());
  }

  public static EventAlbumAutoCollectSettingsStore_Factory create(
      Provider<Context> contextProvider) {
    return new EventAlbumAutoCollectSettingsStore_Factory(contextProvider);
  }

  /**
   * Direct construction path shared by get() and by callers that already hold a Context.
   */
  public static EventAlbumAutoCollectSettingsStore newInstance(Context context) {
    return new EventAlbumAutoCollectSettingsStore(context);
  }
}
