/*
 * Supplies RealWeChatPayGateway objects from a stateless factory with no dependencies.
 */
package com.sysatra.app.payment;

import dagger.internal.Factory;

public final class RealWeChatPayGateway_Factory implements Factory<RealWeChatPayGateway> {
  /**
   * Builds a fresh gateway on every call. Only the factory itself is shared, through
   * InstanceHolder.
   */
  @Override
  public RealWeChatPayGateway get() {
    return newInstance();
  }

  public static RealWeChatPayGateway_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RealWeChatPayGateway newInstance() {
    return new RealWeChatPayGateway();
  }

  private static final class InstanceHolder {
    static final RealWeChatPayGateway_Factory INSTANCE = new RealWeChatPayGateway_Factory();
  }
}
