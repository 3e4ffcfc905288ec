/*
 * Registers WishlistMemberCommunityViewModel with Hilt's view model maps through two Dagger
 * modules. BindsModule puts the view model, typed as ViewModel, into the @HiltViewModelMap map
 * under a lazy class key. KeyModule puts true under the same key into the key set.
 */
package com.sysatra.feature.wishlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WishlistMemberCommunityViewModel_HiltModules {
  /**
   * Holds the two modules only and is never instantiated.
   */
  private WishlistMemberCommunityViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WishlistMemberCommunityViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WishlistMemberCommunityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WishlistMemberCommunityViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
