/*
 * Supplies PrintingBadgeStore objects through Dagger's Factory interface; get calls newInstance,
 * which builds a new store with no arguments.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class PrintingBadgeStore_Factory implements Factory<PrintingBadgeStore> {
  @Override
  public PrintingBadgeStore get() {
    return newInstance();
  }

  public static PrintingBadgeStore_Factory create() {
    // Each caller gets the same factory, built when the holder class is first used.
    return InstanceHolder.INSTANCE;
  }

  public static PrintingBadgeStore newInstance() {
    return new PrintingBadgeStore();
  }

  private static final class InstanceHolder {
    static final PrintingBadgeStore_Factory INSTANCE = new PrintingBadgeStore_Factory();
  }
}
