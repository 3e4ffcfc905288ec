/*
 * Registers CharacterSketchHistoryViewModel with Hilt's view model lookup through two nested
 * modules keyed by the same class.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CharacterSketchHistoryViewModel_HiltModules {
  private CharacterSketchHistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the ViewModel map under its class key, so a lookup for that class
     * is served by the view model's own binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CharacterSketchHistoryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CharacterSketchHistoryViewModel vm);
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
    @LazyClassKey(CharacterSketchHistoryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
