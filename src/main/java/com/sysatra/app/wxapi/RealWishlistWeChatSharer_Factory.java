/*
 * Dependency-free Dagger factory. create hands out the single factory held in InstanceHolder, and
 * each get call constructs a fresh RealWishlistWeChatSharer through newInstance.
 */
package com.sysatra.app.wxapi;

import dagger.internal.Factory;

public final class RealWishlistWeChatSharer_Factory implements Factory<RealWishlistWeChatSharer> {
  @Override
  public RealWishlistWeChatSharer get() {
    return newInstance();
  }

  public static RealWishlistWeChatSharer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RealWishlistWeChatSharer newInstance() {
    return new RealWishlistWeChatSharer();
  }

  private static final class InstanceHolder {
    static final RealWishlistWeChatSharer_Factory INSTANCE = new RealWishlistWeChatSharer_Factory();
  }
}
