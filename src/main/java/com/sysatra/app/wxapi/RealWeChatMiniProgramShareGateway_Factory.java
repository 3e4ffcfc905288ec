/*
 * Dagger factory for RealWeChatMiniProgramShareGateway, which takes no dependencies. create always
 * returns one shared factory from InstanceHolder, while get and newInstance build a new gateway on
 * every call.
 */
package com.sysatra.app.wxapi;

import dagger.internal.Factory;

public final class RealWeChatMiniProgramShareGateway_Factory implements Factory<RealWeChatMiniProgramShareGateway> {
  @Override
  public RealWeChatMiniProgramShareGateway get() {
    return newInstance();
  }

  public static RealWeChatMiniProgramShareGateway_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RealWeChatMiniProgramShareGateway newInstance() {
    return new RealWeChatMiniProgramShareGateway();
  }

  /**
   * Holder idiom: INSTANCE is created on first access to this class, so no explicit locking is
   * needed.
   */
  private static final class InstanceHolder {
    static final RealWeChatMiniProgramShareGateway_Factory INSTANCE = new RealWeChatMiniProgramShareGateway_Factory();
  }
}
