/*
 * Creates InboxPendingCountStore with no dependencies. Every create() returns one shared factory
 * kept in a holder class that loads on first use, while each get() still makes a new store.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;

public final class InboxPendingCountStore_Factory implements Factory<InboxPendingCountStore> {
  @Override
  public InboxPendingCountStore get() {
    return newInstance();
  }

  public static InboxPendingCountStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static InboxPendingCountStore newInstance() {
    return new InboxPendingCountStore();
  }

  private static final class InstanceHolder {
    static final InboxPendingCountStore_Factory INSTANCE = new InboxPendingCountStore_Factory();
  }
}
