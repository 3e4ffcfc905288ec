/*
 * Creates AlbumRejectionStore objects from an Android Context. create wraps the Context provider,
 * get resolves it once per call, and newInstance passes it to the constructor, so each get yields
 * a new store.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumRejectionStore_Factory implements Factory<AlbumRejectionStore> {
  private final Provider<Context> contextProvider;

  private AlbumRejectionStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumRejectionStore get() {
    return newInstance(contextProvider.get());
  }

  public static AlbumRejectionStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumRejectionStore_Factory(contextProvider);
  }

  public static AlbumRejectionStore newInstance(Context context) {
    return new AlbumRejectionStore(context);
  }
}
