/*
 * Declares the bindings that make TimelineAddToAlbumViewModel available to Hilt view model lookup;
 * the outer class only groups two modules.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TimelineAddToAlbumViewModel_HiltModules {
  private TimelineAddToAlbumViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the Hilt view model map under a lazy class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TimelineAddToAlbumViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TimelineAddToAlbumViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks the class as present in the key set; the value itself is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TimelineAddToAlbumViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
