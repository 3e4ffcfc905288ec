/*
 * Supplies WishlistPoiReviewMemory instances to Dagger from one Context provider; create stores
 * the provider, and get reads it and hands the Context to newInstance.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WishlistPoiReviewMemory_Factory implements Factory<WishlistPoiReviewMemory> {
  private final Provider<Context> contextProvider;

  private WishlistPoiReviewMemory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WishlistPoiReviewMemory get() {
    // Nothing is cached here, so each get builds a new memory object from whatever Context the
    // provider returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static WishlistPoiReviewMemory_Factory create(Provider<Context> contextProvider) {
    return new WishlistPoiReviewMemory_Factory(contextProvider);
  }

  public static WishlistPoiReviewMemory newInstance(Context context) {
    return new WishlistPoiReviewMemory(context);
  }
}
