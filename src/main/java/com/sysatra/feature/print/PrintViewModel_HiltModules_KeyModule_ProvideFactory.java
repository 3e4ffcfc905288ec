/*
 * Supplies the constant true for the PrintViewModel key-set entry. get() delegates to provide(),
 * which calls KeyModule.provide().
 */
package com.sysatra.feature.print;

import dagger.internal.Factory;

public final class PrintViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PrintViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrintViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates the single shared factory on the first call to create().
   */
  private static final class InstanceHolder {
    static final PrintViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrintViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
