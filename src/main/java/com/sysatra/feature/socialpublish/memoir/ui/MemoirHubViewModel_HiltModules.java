/*
 * Registers MemoirHubViewModel with Hilt: one module binds it into the ViewModel map, and the
 * other marks its class key as present in the key set.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MemoirHubViewModel_HiltModules {
  private MemoirHubViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MemoirHubViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MemoirHubViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MemoirHubViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
