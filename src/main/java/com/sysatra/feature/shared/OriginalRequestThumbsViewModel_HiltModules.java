/*
 * Registers OriginalRequestThumbsViewModel with Hilt's ViewModel lookup through two modules that
 * use the same class key. KeyModule adds the class to the key set, and BindsModule maps that key
 * to the concrete ViewModel.
 */
package com.sysatra.feature.shared;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OriginalRequestThumbsViewModel_HiltModules {
  private OriginalRequestThumbsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks the class as present in the key set. The lookup depends on the
     * key, not on this value.
     */
    @Provides
    @IntoMap
    @LazyClassKey(OriginalRequestThumbsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the concrete ViewModel as a plain ViewModel under the same lazy class key, so the
     * map holds a provider for it.
     */
    @Binds
    @IntoMap
    @LazyClassKey(OriginalRequestThumbsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(OriginalRequestThumbsViewModel vm);
  }
}
