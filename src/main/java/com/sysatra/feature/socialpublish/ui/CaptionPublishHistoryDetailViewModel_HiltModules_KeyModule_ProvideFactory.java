/*
 * Exposes KeyModule's constant true to Dagger as a Boolean factory. get and the static provide
 * both delegate to KeyModule.provide, and create returns one shared instance.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class CaptionPublishHistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CaptionPublishHistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CaptionPublishHistoryDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates the single instance on the first create call, and the JVM runs that
   * initialisation thread-safely.
   */
  private static final class InstanceHolder {
    static final CaptionPublishHistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CaptionPublishHistoryDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
