/*
 * Supplies WishlistChanges objects, which need no dependencies. create always returns the one
 * shared factory, but get builds a new WishlistChanges on every call through newInstance.
 */
package com.sysatra.feature.wishlist;

import dagger.internal.Factory;

public final class WishlistChanges_Factory implements Factory<WishlistChanges> {
  @Override
  public WishlistChanges get() {
    return newInstance();
  }

  public static WishlistChanges_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WishlistChanges newInstance() {
    return new WishlistChanges();
  }

  private static final class InstanceHolder {
    static final WishlistChanges_Factory INSTANCE = new WishlistChanges_Factory();
  }
}
