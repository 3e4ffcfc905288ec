/*
 * Registers LongformDraftListViewModel with Hilt's ViewModel maps through two Dagger modules, both
 * keyed by the ViewModel's class.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LongformDraftListViewModel_HiltModules {
  private LongformDraftListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected ViewModel into the map Hilt uses to construct ViewModels by class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LongformDraftListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LongformDraftListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the class to Hilt's key set; the true value only marks membership.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LongformDraftListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
