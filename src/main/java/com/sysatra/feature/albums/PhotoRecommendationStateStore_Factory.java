/*
 * Creates a PhotoRecommendationStateStore for Dagger from a single Context provider; get fetches a
 * Context and passes it to newInstance.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoRecommendationStateStore_Factory implements Factory<PhotoRecommendationStateStore> {
  private final Provider<Context> contextProvider;

  private PhotoRecommendationStateStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhotoRecommendationStateStore get() {
    // Each call builds a new store and fetches the Context again instead of keeping it.
    return newInstance(contextProvider.get());
  }

  public static PhotoRecommendationStateStore_Factory create(Provider<Context> contextProvider) {
    return new PhotoRecommendationStateStore_Factory(contextProvider);
  }

  public static PhotoRecommendationStateStore newInstance(Context context) {
    return new PhotoRecommendationStateStore(context);
  }
}
