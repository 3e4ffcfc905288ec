/*
 * Supplies MembershipNavController objects through Dagger's Factory interface; the controller
 * needs no dependencies, so get calls newInstance and builds a new one each time.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;

public final class MembershipNavController_Factory implements Factory<MembershipNavController> {
  @Override
  public MembershipNavController get() {
    return newInstance();
  }

  public static MembershipNavController_Factory create() {
    // Every caller gets the same factory, which the holder class builds once on first access.
    return InstanceHolder.INSTANCE;
  }

  public static MembershipNavController newInstance() {
    return new MembershipNavController();
  }

  private static final class InstanceHolder {
    static final MembershipNavController_Factory INSTANCE = new MembershipNavController_Factory();
  }
}
