/*
 * Registers AlbumImportViewModel in Hilt's ViewModel map. BindsModule binds the class as a
 * ViewModel under its class key, and KeyModule adds the same key to the key set.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumImportViewModel_HiltModules {
  private AlbumImportViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlbumImportViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AlbumImportViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned true is only a marker; the key of the map entry is what records the class.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AlbumImportViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
