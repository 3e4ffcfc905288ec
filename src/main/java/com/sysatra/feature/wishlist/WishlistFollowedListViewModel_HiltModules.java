/*
 * Holds two Dagger modules that make WishlistFollowedListViewModel available through Hilt's view
 * model map, each entry keyed lazily by the class.
 */
package com.sysatra.feature.wishlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WishlistFollowedListViewModel_HiltModules {
  private WishlistFollowedListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected view model as a ViewModel entry in the Hilt-qualified map under its class
     * key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(WishlistFollowedListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WishlistFollowedListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Contributes true to Hilt's key set under the same key, marking the class as present without
     * creating it.
     */
    @Provides
    @IntoMap
    @LazyClassKey(WishlistFollowedListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
