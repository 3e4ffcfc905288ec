/*
 * Registers WishlistPublicViewModel with Hilt's view-model maps: BindsModule puts it into the map
 * of ViewModel bindings, and KeyModule adds an entry under the same class key to the key set Hilt
 * consults for injectable view models.
 */
package com.sysatra.feature.wishlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class WishlistPublicViewModel_HiltModules {
  private WishlistPublicViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WishlistPublicViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WishlistPublicViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WishlistPublicViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true; the entry under the class key is what marks this view model in
      // the key set.
      return true;
    }
  }
}
