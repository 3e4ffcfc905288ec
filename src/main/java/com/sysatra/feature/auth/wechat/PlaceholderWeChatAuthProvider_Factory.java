/*
 * Supplies PlaceholderWeChatAuthProvider objects for Dagger. The provider takes no arguments, so
 * one shared factory from the holder serves every request, while get still builds a new provider
 * each time.
 */
package com.sysatra.feature.auth.wechat;

import dagger.internal.Factory;

public final class PlaceholderWeChatAuthProvider_Factory implements Factory<PlaceholderWeChatAuthProvider> {
  @Override
  public PlaceholderWeChatAuthProvider get() {
    return newInstance();
  }

  public static PlaceholderWeChatAuthProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PlaceholderWeChatAuthProvider newInstance() {
    return new PlaceholderWeChatAuthProvider();
  }

  private static final class InstanceHolder {
    static final PlaceholderWeChatAuthProvider_Factory INSTANCE = new PlaceholderWeChatAuthProvider_Factory();
  }
}
