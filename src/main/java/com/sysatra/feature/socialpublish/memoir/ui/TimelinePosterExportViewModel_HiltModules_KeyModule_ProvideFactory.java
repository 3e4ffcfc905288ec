/*
 * Supplies the key-set marker for TimelinePosterExportViewModel through one shared instance. get
 * boxes the result of KeyModule.provide, so it returns true.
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
public final class TimelinePosterExportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TimelinePosterExportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TimelinePosterExportViewModel_HiltModules.KeyModule.provide();
  }

  // The holder is initialized when create first reads INSTANCE, so the singleton is built lazily
  // and thread-safely by class initialization.
  private static final class InstanceHolder {
    static final TimelinePosterExportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TimelinePosterExportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
