/*
 * Supplies the key-set marker for TimelineMemoirGenerateBannerViewModel through one shared
 * factory. get and the static provide both delegate to KeyModule.provide, so they yield true.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class TimelineMemoirGenerateBannerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TimelineMemoirGenerateBannerViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TimelineMemoirGenerateBannerViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class is initialized when create first reads INSTANCE, so the singleton is built
  // lazily and thread-safely under the JVM's class-initialization rules.
  private static final class InstanceHolder {
    static final TimelineMemoirGenerateBannerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TimelineMemoirGenerateBannerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
