/*
 * Supplies the true key-set marker for PeopleViewModel. Both get and provide delegate to
 * KeyModule.provide, and create always returns one shared, lazily built instance.
 */
package com.sysatra.feature.people;

import dagger.internal.Factory;

public final class PeopleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PeopleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PeopleViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder idiom: INSTANCE is built on first access, with the JVM guarding class
   * initialisation.
   */
  private static final class InstanceHolder {
    static final PeopleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PeopleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
