/*
 * Registers MemoirLibraryViewModel with Hilt: BindsModule binds it into the ViewModel map, and
 * KeyModule marks its class key as present in the key set.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MemoirLibraryViewModel_HiltModules {
  private MemoirLibraryViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MemoirLibraryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MemoirLibraryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only records membership; it carries no meaning beyond being present under
     * this class key.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MemoirLibraryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
