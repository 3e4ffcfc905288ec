/*
 * Presents KeyModule.provide() as a Factory of Boolean, and get() returns that constant boxed.
 */
package com.sysatra.feature.profile;

import dagger.internal.Factory;

public final class AlbumCloudSyncSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AlbumCloudSyncSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AlbumCloudSyncSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loaded on the first call to create(), which gives one lazily built instance shared by all
   * callers.
   */
  private static final class InstanceHolder {
    static final AlbumCloudSyncSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlbumCloudSyncSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
