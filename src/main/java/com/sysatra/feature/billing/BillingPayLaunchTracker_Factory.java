/*
 * Supplies BillingPayLaunchTracker objects for Dagger. The tracker takes no constructor arguments,
 * so a single lazily created factory is shared, while get still constructs a new tracker on each
 * call.
 */
package com.sysatra.feature.billing;

import dagger.internal.Factory;

public final class BillingPayLaunchTracker_Factory implements Factory<BillingPayLaunchTracker> {
  @Override
  public BillingPayLaunchTracker get() {
    return newInstance();
  }

  public static BillingPayLaunchTracker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BillingPayLaunchTracker newInstance() {
    return new BillingPayLaunchTracker();
  }

  private static final class InstanceHolder {
    static final BillingPayLaunchTracker_Factory INSTANCE = new BillingPayLaunchTracker_Factory();
  }
}
