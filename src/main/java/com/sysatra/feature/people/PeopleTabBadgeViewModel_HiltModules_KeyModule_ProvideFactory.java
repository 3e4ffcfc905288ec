/*
 * Supplies the Boolean marker for the badge view model's key-set entry. Both get and provide
 * delegate to KeyModule.provide, and create hands out one shared factory instance.
 */
package com.sysatra.feature.people;

import dagger.internal.Factory;

public final class PeopleTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PeopleTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PeopleTabBadgeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder is initialised on first access to INSTANCE, so the single factory is created lazily
   * under JVM class-initialisation locking.
   */
  private static final class InstanceHolder {
    static final PeopleTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PeopleTabBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
