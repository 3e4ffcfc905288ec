/*
 * Registers WishlistDetailViewModel in Hilt's view model maps. BindsModule binds the view model
 * under its lazy class key. KeyModule places the same key into the key set with the value true,
 * and the two entries are linked by the shared class name.
 */
package com.sysatra.feature.wishlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WishlistDetailViewModel_HiltModules {
  private WishlistDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WishlistDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WishlistDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WishlistDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
