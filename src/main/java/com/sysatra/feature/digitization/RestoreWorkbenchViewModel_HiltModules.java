/*
 * Registers RestoreWorkbenchViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule adds the view model to the ViewModel map under its class key. KeyModule adds the
 * same key, with the value true, to the key set.
 */
package com.sysatra.feature.digitization;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RestoreWorkbenchViewModel_HiltModules {
  private RestoreWorkbenchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RestoreWorkbenchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RestoreWorkbenchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RestoreWorkbenchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
