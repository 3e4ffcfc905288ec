/*
 * Registers AlbumsTabBadgeViewModel with Hilt's view model lookup in two halves: BindsModule adds
 * the instance binding to the view model map, and KeyModule adds an entry under the same class key
 * to the key set.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumsTabBadgeViewModel_HiltModules {
  private AlbumsTabBadgeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the concrete view model as ViewModel in the map, keyed lazily by its class name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AlbumsTabBadgeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AlbumsTabBadgeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlbumsTabBadgeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
