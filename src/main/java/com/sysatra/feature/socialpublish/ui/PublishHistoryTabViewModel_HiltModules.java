/*
 * Registers PublishHistoryTabViewModel with Hilt's view model maps under its class key.
 * BindsModule adds the instance as a ViewModel entry, and KeyModule adds a true marker to the key
 * set.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PublishHistoryTabViewModel_HiltModules {
  private PublishHistoryTabViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PublishHistoryTabViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PublishHistoryTabViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PublishHistoryTabViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant value is irrelevant; the entry marks that the key is present.
      return true;
    }
  }
}
