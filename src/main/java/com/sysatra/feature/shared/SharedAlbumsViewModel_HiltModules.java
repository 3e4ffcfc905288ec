/*
 * Registers SharedAlbumsViewModel with Hilt's view model map in two parts. BindsModule maps the
 * class key to the injected instance as a ViewModel, and KeyModule adds the same key to the key
 * set.
 */
package com.sysatra.feature.shared;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SharedAlbumsViewModel_HiltModules {
  private SharedAlbumsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SharedAlbumsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SharedAlbumsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SharedAlbumsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value carries no meaning of its own; what counts is that the key is present in the key
      // set.
      return true;
    }
  }
}
