/*
 * Supplies the Boolean key set entry from KeyModule.provide through a single shared factory
 * object.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;

public final class OriginalRequestThumbsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Converts the primitive true from provide into a Boolean to fit the Factory<Boolean>
    // contract.
    return provide();
  }

  public static OriginalRequestThumbsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the shared object from the holder class, which is built on first use, so repeated
    // create calls return one factory.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OriginalRequestThumbsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final OriginalRequestThumbsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OriginalRequestThumbsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
