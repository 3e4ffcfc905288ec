/*
 * Registers WishlistNotInterestedViewModel with Hilt through two Dagger modules. BindsModule maps
 * it as a ViewModel into the @HiltViewModelMap map under a lazy class key. KeyModule maps true
 * under the same key into the key set.
 */
package com.sysatra.feature.wishlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WishlistNotInterestedViewModel_HiltModules {
  /**
   * Only groups the two modules and is never instantiated.
   */
  private WishlistNotInterestedViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WishlistNotInterestedViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WishlistNotInterestedViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WishlistNotInterestedViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
