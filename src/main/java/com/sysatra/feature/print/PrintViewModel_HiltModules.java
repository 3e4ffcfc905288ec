/*
 * Registers PrintViewModel with Hilt's view model map under a lazy class key. BindsModule maps
 * that key to the concrete instance typed as ViewModel, and KeyModule adds the same key to the key
 * set with the value true.
 */
package com.sysatra.feature.print;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrintViewModel_HiltModules {
  /**
   * Holds only the nested modules and is never instantiated.
   */
  private PrintViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrintViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PrintViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PrintViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
