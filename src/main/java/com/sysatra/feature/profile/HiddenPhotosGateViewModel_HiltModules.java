/*
 * Registers HiddenPhotosGateViewModel with Hilt under its class key. BindsModule binds the
 * injected view model into the ViewModel map, and KeyModule enters the same key into the
 * HiltViewModelMap key set.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HiddenPhotosGateViewModel_HiltModules {
  private HiddenPhotosGateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HiddenPhotosGateViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(HiddenPhotosGateViewModel vm);
  }

  /**
   * Key-set entry. The class key carries the registration, and provide returns a constant true.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HiddenPhotosGateViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
