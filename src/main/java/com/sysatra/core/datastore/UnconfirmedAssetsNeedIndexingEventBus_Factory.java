/*
 * Supplies UnconfirmedAssetsNeedIndexingEventBus objects, which take no constructor arguments.
 * create always returns one shared factory, yet each get still constructs a separate bus.
 */
package com.sysatra.core.datastore;

import dagger.internal.Factory;

public final class UnconfirmedAssetsNeedIndexingEventBus_Factory implements Factory<UnconfirmedAssetsNeedIndexingEventBus> {
  @Override
  public UnconfirmedAssetsNeedIndexingEventBus get() {
    return newInstance();
  }

  public static UnconfirmedAssetsNeedIndexingEventBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UnconfirmedAssetsNeedIndexingEventBus newInstance() {
    return new UnconfirmedAssetsNeedIndexingEventBus();
  }

  /**
   * The JVM initializes this holder's static field lazily and only once, on the first access from
   * create.
   */
  private static final class InstanceHolder {
    static final UnconfirmedAssetsNeedIndexingEventBus_Factory INSTANCE = new UnconfirmedAssetsNeedIndexingEventBus_Factory();
  }
}
