/*
 * Registers AlbumAddPhotosViewModel in Hilt's view model maps. BindsModule adds the view model
 * binding to the map under its class key, and KeyModule adds the same class key to the key set
 * with the value true.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumAddPhotosViewModel_HiltModules {
  /**
   * This class is never instantiated; it only groups the two nested modules.
   */
  private AlbumAddPhotosViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlbumAddPhotosViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AlbumAddPhotosViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlbumAddPhotosViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true; the entry's key is what records AlbumAddPhotosViewModel in the
      // key set.
      return true;
    }
  }
}
