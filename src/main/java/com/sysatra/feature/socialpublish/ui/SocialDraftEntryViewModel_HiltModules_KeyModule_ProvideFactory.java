/*
 * Supplies the KeyModule marker value to Dagger. create returns one shared instance kept in a
 * lazily initialised holder class, and get boxes the true returned by KeyModule.provide.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class SocialDraftEntryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SocialDraftEntryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SocialDraftEntryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder on first use, so INSTANCE is built once, on the first create
   * call, without explicit locking.
   */
  private static final class InstanceHolder {
    static final SocialDraftEntryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SocialDraftEntryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
