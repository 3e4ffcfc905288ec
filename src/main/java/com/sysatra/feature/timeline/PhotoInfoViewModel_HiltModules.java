/*
 * Groups two Dagger modules that register PhotoInfoViewModel in Hilt's view-model maps. Both are
 * keyed lazily by the class name rather than by the Class object.
 */
package com.sysatra.feature.timeline;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PhotoInfoViewModel_HiltModules {
  private PhotoInfoViewModel_HiltModules() {
  }

  /**
   * Binds the injected PhotoInfoViewModel as a ViewModel map entry. Being abstract, the module
   * only declares the binding and supplies no code.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PhotoInfoViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PhotoInfoViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PhotoInfoViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
