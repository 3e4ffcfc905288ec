/*
 * Supplies the constant true for the long-form draft resume view model's key entry by delegating
 * to KeyModule.provide, through one shared factory instance.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class LongformDraftResumeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxing turns the primitive true into the cached Boolean.TRUE.
    return provide();
  }

  public static LongformDraftResumeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LongformDraftResumeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized, building INSTANCE once, on the first create() call.
   */
  private static final class InstanceHolder {
    static final LongformDraftResumeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LongformDraftResumeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
