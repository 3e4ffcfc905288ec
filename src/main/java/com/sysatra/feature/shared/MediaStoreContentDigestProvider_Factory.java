/*
 * Supplies MediaStoreContentDigestProvider, whose only dependency is a Context. create() wraps the
 * Context provider, and each get() resolves it and constructs a new instance.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreContentDigestProvider_Factory implements Factory<MediaStoreContentDigestProvider> {
  private final Provider<Context> contextProvider;

  /**
   * Private, so callers go through create(), which returns a new factory each time rather than a
   * shared one.
   */
  private MediaStoreContentDigestProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaStoreContentDigestProvider get() {
    return newInstance(contextProvider.get());
  }

  public static MediaStoreContentDigestProvider_Factory create(Provider<Context> contextProvider) {
    return new MediaStoreContentDigestProvider_Factory(contextProvider);
  }

  public static MediaStoreContentDigestProvider newInstance(Context context) {
    return new MediaStoreContentDigestProvider(context);
  }
}
