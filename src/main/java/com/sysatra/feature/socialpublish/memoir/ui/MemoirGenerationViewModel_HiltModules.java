/*
 * Registers MemoirGenerationViewModel with Hilt's view model lookup through two nested modules
 * that share one class key.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MemoirGenerationViewModel_HiltModules {
  private MemoirGenerationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the view model into the ViewModel map under its class key, so a lookup for that class
     * uses the view model's own binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MemoirGenerationViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MemoirGenerationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same class key to the key set with the constant value true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MemoirGenerationViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
