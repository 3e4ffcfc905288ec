/*
 * Registers AlbumsViewModel in Hilt's view model map through two Dagger modules. KeyModule adds
 * the class key to the key set, and BindsModule maps the same key to the view model, typed as
 * ViewModel.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumsViewModel_HiltModules {
  private AlbumsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlbumsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true, so only the map key carries information.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlbumsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AlbumsViewModel viewModel);
  }
}
