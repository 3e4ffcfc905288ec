/*
 * Wraps KeyModule.provide() as a Factory of Boolean, and get() returns the boxed constant.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class AddressBookViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AddressBookViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AddressBookViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This nested class is initialized on its first use from create(), which builds the single
   * shared factory lazily.
   */
  private static final class InstanceHolder {
    static final AddressBookViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AddressBookViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
