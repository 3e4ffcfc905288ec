/*
 * Builds MediaStoreImageSaver objects for Dagger from a Context provider. create() keeps the
 * provider, and each get() reads it and passes the Context to newInstance(), which calls the
 * constructor.
 */
package com.sysatra.feature.digitization;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreImageSaver_Factory implements Factory<MediaStoreImageSaver> {
  private final Provider<Context> contextProvider;

  private MediaStoreImageSaver_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaStoreImageSaver get() {
    // A new saver is built on every get() call.
    return newInstance(contextProvider.get());
  }

  public static MediaStoreImageSaver_Factory create(Provider<Context> contextProvider) {
    return new MediaStoreImageSaver_Factory(contextProvider);
  }

  public static MediaStoreImageSaver newInstance(Context context) {
    return new MediaStoreImageSaver(context);
  }
}
