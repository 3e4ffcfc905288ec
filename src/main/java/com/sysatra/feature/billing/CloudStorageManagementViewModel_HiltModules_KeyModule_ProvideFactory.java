/*
 * Exposes the KeyModule's value as a Dagger Factory of Boolean. A single instance, created by the
 * holder, is shared. get delegates to the module method, so the value of the key set entry is
 * defined in one place.
 */
package com.sysatra.feature.billing;

import dagger.internal.Factory;

public final class CloudStorageManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CloudStorageManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CloudStorageManagementViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CloudStorageManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CloudStorageManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
