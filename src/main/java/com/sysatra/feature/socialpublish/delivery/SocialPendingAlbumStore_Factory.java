/*
 * Supplies SocialPendingAlbumStore objects from a Context provider: get() takes a Context on each
 * call and passes it to newInstance, which runs the store constructor.
 */
package com.sysatra.feature.socialpublish.delivery;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialPendingAlbumStore_Factory implements Factory<SocialPendingAlbumStore> {
  private final Provider<Context> contextProvider;

  private SocialPendingAlbumStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SocialPendingAlbumStore get() {
    // Every call fetches a Context and constructs a new store; this class caches neither.
    return newInstance(contextProvider.get());
  }

  public static SocialPendingAlbumStore_Factory create(Provider<Context> contextProvider) {
    return new SocialPendingAlbumStore_Factory(contextProvider);
  }

  public static SocialPendingAlbumStore newInstance(Context context) {
    return new SocialPendingAlbumStore(context);
  }
}
