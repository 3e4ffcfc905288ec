/*
 * Builds SharedAlbumUnseenStore objects from a Context provider. get() reads the Context at call
 * time and passes it to newInstance, so each call returns a new store.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAlbumUnseenStore_Factory implements Factory<SharedAlbumUnseenStore> {
  private final Provider<Context> contextProvider;

  private SharedAlbumUnseenStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedAlbumUnseenStore get() {
    return newInstance(contextProvider.get());
  }

  public static SharedAlbumUnseenStore_Factory create(Provider<Context> contextProvider) {
    return new SharedAlbumUnseenStore_Factory(contextProvider);
  }

  /**
   * Code that already holds a Context can use this without Dagger.
   */
  public static SharedAlbumUnseenStore newInstance(Context context) {
    return new SharedAlbumUnseenStore(context);
  }
}
