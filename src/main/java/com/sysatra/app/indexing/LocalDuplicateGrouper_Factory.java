/*
 * Supplies LocalDuplicateGrouper, which needs no dependencies, so one shared factory serves every
 * request while get still builds a new grouper each time.
 */
package com.sysatra.app.indexing;

import dagger.internal.Factory;

public final class LocalDuplicateGrouper_Factory implements Factory<LocalDuplicateGrouper> {
  @Override
  public LocalDuplicateGrouper get() {
    return newInstance();
  }

  public static LocalDuplicateGrouper_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalDuplicateGrouper newInstance() {
    return new LocalDuplicateGrouper();
  }

  /**
   * Class initialization creates INSTANCE once, on first use.
   */
  private static final class InstanceHolder {
    static final LocalDuplicateGrouper_Factory INSTANCE = new LocalDuplicateGrouper_Factory();
  }
}
