/*
 * Supplies the KeyModule marker as a Factory through one shared instance, and get() boxes the true
 * returned by KeyModule.provide().
 */
package com.sysatra.feature.socialpublish.ui.questionnaire;

import dagger.internal.Factory;

public final class StylePersonaQuestionnaireViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StylePersonaQuestionnaireViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The JVM initializes the holder class on first access, so INSTANCE is created once, on the
    // first create() call, and is reused after that.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StylePersonaQuestionnaireViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StylePersonaQuestionnaireViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StylePersonaQuestionnaireViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
