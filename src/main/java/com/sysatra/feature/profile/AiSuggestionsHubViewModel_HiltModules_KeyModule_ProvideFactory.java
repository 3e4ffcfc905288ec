/*
 * Adapts KeyModule.provide() to a Factory of Boolean, and get() boxes the constant it returns.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class AiSuggestionsHubViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AiSuggestionsHubViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AiSuggestionsHubViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized on first access from create(), which gives one lazily built factory shared by
   * every caller.
   */
  private static final class InstanceHolder {
    static final AiSuggestionsHubViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AiSuggestionsHubViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
