/*
 * Supplies OriginalImageCacheIndex from a Context. The factory keeps only the Context provider,
 * and each get() resolves it and builds a new index.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalImageCacheIndex_Factory implements Factory<OriginalImageCacheIndex> {
  private final Provider<Context> contextProvider;

  private OriginalImageCacheIndex_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OriginalImageCacheIndex get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Returns a new factory per call, unlike the dependency-free factories in this package, which
   * share one instance.
   */
  public static OriginalImageCacheIndex_Factory create(Provider<Context> contextProvider) {
    return new OriginalImageCacheIndex_Factory(contextProvider);
  }

  public static OriginalImageCacheIndex newInstance(Context context) {
    return new OriginalImageCacheIndex(context);
  }
}
