/*
 * Registers SaveableOriginalsBannerViewModel in Hilt's view model maps in two matching parts.
 * BindsModule maps the class key to the view model binding, and KeyModule adds the same key with
 * the value true to the key set. Both use the same LazyClassKey, so they must change together.
 */
package com.sysatra.feature.shared;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SaveableOriginalsBannerViewModel_HiltModules {
  private SaveableOriginalsBannerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SaveableOriginalsBannerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SaveableOriginalsBannerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SaveableOriginalsBannerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
