/*
 * Builds TransferAmbientStatus objects for Dagger. The type takes no dependencies, so one shared
 * factory serves every caller of create().
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class TransferAmbientStatus_Factory implements Factory<TransferAmbientStatus> {
  @Override
  public TransferAmbientStatus get() {
    return newInstance();
  }

  public static TransferAmbientStatus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransferAmbientStatus newInstance() {
    return new TransferAmbientStatus();
  }

  /**
   * The holder class defers creating the shared factory until create() first runs, and the JVM
   * makes that static initialization thread-safe.
   */
  private static final class InstanceHolder {
    static final TransferAmbientStatus_Factory INSTANCE = new TransferAmbientStatus_Factory();
  }
}
