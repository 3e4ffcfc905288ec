/*
 * Supplies EventAlbumMediaStoreProbe objects built from an Android Context. Each get() reads the
 * context provider and constructs a new probe, since nothing is cached.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumMediaStoreProbe_Factory implements Factory<EventAlbumMediaStoreProbe> {
  private final Provider<Context> contextProvider;

  private EventAlbumMediaStoreProbe_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventAlbumMediaStoreProbe get() {
    return newInstance(contextProvider.get());
  }

  public static EventAlbumMediaStoreProbe_Factory create(Provider<Context> contextProvider) {
    return new EventAlbumMediaStoreProbe_Factory(contextProvider);
  }

  /**
   * Direct construction path that get() delegates to.
   */
  public static EventAlbumMediaStoreProbe newInstance(Context context) {
    return new EventAlbumMediaStoreProbe(context);
  }
}
