/*
 * Builds OriginalImageCache from a Context and an OriginalImageCacheIndex obtained through
 * indexProvider. Each get() resolves the Context first, then the index, and constructs a new
 * cache.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalImageCache_Factory implements Factory<OriginalImageCache> {
  private final Provider<Context> contextProvider;

  private final Provider<OriginalImageCacheIndex> indexProvider;

  private OriginalImageCache_Factory(Provider<Context> contextProvider,
      Provider<OriginalImageCacheIndex> indexProvider) {
    this.contextProvider = contextProvider;
    this.indexProvider = indexProvider;
  }

  @Override
  public OriginalImageCache get() {
    // Whether caches from separate get() calls share one index depends on the scope behind
    // indexProvider. If that provider builds a new index per call, each cache gets its own.
    return newInstance(contextProvider.get(), indexProvider.get());
  }

  public static OriginalImageCache_Factory create(Provider<Context> contextProvider,
      Provider<OriginalImageCacheIndex> indexProvider) {
    return new OriginalImageCache_Factory(contextProvider, indexProvider);
  }

  public static OriginalImageCache newInstance(Context context, OriginalImageCacheIndex index) {
    return new OriginalImageCache(context, index);
  }
}
