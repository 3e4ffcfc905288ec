/*
 * Supplies PresentationGroupMembersCache objects, which need no dependencies, so create returns
 * one shared factory, while get builds a new cache on every call.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;

public final class PresentationGroupMembersCache_Factory implements Factory<PresentationGroupMembersCache> {
  @Override
  public PresentationGroupMembersCache get() {
    return newInstance();
  }

  public static PresentationGroupMembersCache_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PresentationGroupMembersCache newInstance() {
    return new PresentationGroupMembersCache();
  }

  /**
   * The JVM initializes INSTANCE once, on first access from create, without explicit locking.
   */
  private static final class InstanceHolder {
    static final PresentationGroupMembersCache_Factory INSTANCE = new PresentationGroupMembersCache_Factory();
  }
}
