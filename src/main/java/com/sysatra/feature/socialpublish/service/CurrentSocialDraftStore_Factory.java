/*
 * Supplies CurrentSocialDraftStore objects, which need no dependencies, through one shared factory
 * instance.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;

public final class CurrentSocialDraftStore_Factory implements Factory<CurrentSocialDraftStore> {
  @Override
  public CurrentSocialDraftStore get() {
    return newInstance();
  }

  public static CurrentSocialDraftStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CurrentSocialDraftStore newInstance() {
    return new CurrentSocialDraftStore();
  }

  /**
   * Holder idiom: the JVM loads this class on the first create() call, building INSTANCE once
   * without explicit locking.
   */
  private static final class InstanceHolder {
    static final CurrentSocialDraftStore_Factory INSTANCE = new CurrentSocialDraftStore_Factory();
  }
}
