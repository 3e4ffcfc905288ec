/*
 * Creates RollingAlbumIdStore objects: create keeps a Context provider, get reads a Context from
 * it, and newInstance invokes the store constructor with that Context.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RollingAlbumIdStore_Factory implements Factory<RollingAlbumIdStore> {
  private final Provider<Context> contextProvider;

  private RollingAlbumIdStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RollingAlbumIdStore get() {
    // Nothing is cached, so repeated calls give separate store objects, each built with whatever
    // Context the provider yields at that moment.
    return newInstance(contextProvider.get());
  }

  public static RollingAlbumIdStore_Factory create(Provider<Context> contextProvider) {
    return new RollingAlbumIdStore_Factory(contextProvider);
  }

  public static RollingAlbumIdStore newInstance(Context context) {
    return new RollingAlbumIdStore(context);
  }
}
