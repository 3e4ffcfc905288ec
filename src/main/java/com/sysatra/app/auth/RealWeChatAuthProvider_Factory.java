/*
 * Supplies RealWeChatAuthProvider objects through Dagger's Factory interface. It needs nothing
 * injected, so one shared factory serves every request, while each get() still builds a new
 * provider.
 */
package com.sysatra.app.auth;

import dagger.internal.Factory;

public final class RealWeChatAuthProvider_Factory implements Factory<RealWeChatAuthProvider> {
  @Override
  public RealWeChatAuthProvider get() {
    return newInstance();
  }

  public static RealWeChatAuthProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RealWeChatAuthProvider newInstance() {
    return new RealWeChatAuthProvider();
  }

  private static final class InstanceHolder {
    static final RealWeChatAuthProvider_Factory INSTANCE = new RealWeChatAuthProvider_Factory();
  }
}
