/*
 * Supplies LongformDraftLifecycleBus objects, which take no constructor arguments, from a single
 * lazily created factory.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;

public final class LongformDraftLifecycleBus_Factory implements Factory<LongformDraftLifecycleBus> {
  @Override
  public LongformDraftLifecycleBus get() {
    return newInstance();
  }

  public static LongformDraftLifecycleBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LongformDraftLifecycleBus newInstance() {
    return new LongformDraftLifecycleBus();
  }

  private static final class InstanceHolder {
    static final LongformDraftLifecycleBus_Factory INSTANCE = new LongformDraftLifecycleBus_Factory();
  }
}
