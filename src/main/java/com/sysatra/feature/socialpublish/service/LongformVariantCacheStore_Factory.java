/*
 * Produces LongformVariantCacheStore objects from an Android Context: get() asks the provider for
 * a Context at call time and forwards it to newInstance, which invokes the constructor, so
 * repeated get() calls yield separate caches.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformVariantCacheStore_Factory implements Factory<LongformVariantCacheStore> {
  private final Provider<Context> contextProvider;

  /**
   * Keeps the provider, not a Context.
   */
  private LongformVariantCacheStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LongformVariantCacheStore get() {
    return newInstance(contextProvider.get());
  }

  public static LongformVariantCacheStore_Factory create(Provider<Context> contextProvider) {
    return new LongformVariantCacheStore_Factory(contextProvider);
  }

  public static LongformVariantCacheStore newInstance(Context context) {
    return new LongformVariantCacheStore(context);
  }
}
