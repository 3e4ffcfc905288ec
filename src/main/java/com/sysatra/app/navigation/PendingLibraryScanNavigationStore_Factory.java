/*
 * Supplies PendingLibraryScanNavigationStore objects through a single shared factory that has no
 * dependencies.
 */
package com.sysatra.app.navigation;

import dagger.internal.Factory;

public final class PendingLibraryScanNavigationStore_Factory implements Factory<PendingLibraryScanNavigationStore> {
  @Override
  public PendingLibraryScanNavigationStore get() {
    return newInstance();
  }

  /**
   * Always returns the same factory instance, held in InstanceHolder, which the JVM initializes
   * once on first access. Each get() on that factory still creates a new store.
   */
  public static PendingLibraryScanNavigationStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PendingLibraryScanNavigationStore newInstance() {
    return new PendingLibraryScanNavigationStore();
  }

  private static final class InstanceHolder {
    static final PendingLibraryScanNavigationStore_Factory INSTANCE = new PendingLibraryScanNavigationStore_Factory();
  }
}
