/*
 * Registers WishlistContributionViewModel with Hilt's view model maps. BindsModule maps the class
 * key to the view model binding. KeyModule adds the same key to the key set with the value true.
 * Both use a lazy class key, so entries are matched by class name rather than by a Class object.
 */
package com.sysatra.feature.wishlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WishlistContributionViewModel_HiltModules {
  private WishlistContributionViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WishlistContributionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WishlistContributionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WishlistContributionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
