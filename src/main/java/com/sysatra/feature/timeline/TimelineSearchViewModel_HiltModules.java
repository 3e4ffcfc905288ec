/*
 * Registers TimelineSearchViewModel with Hilt's view model support through two modules. KeyModule
 * adds the class to Hilt's key set with a constant true, and BindsModule maps the same class key
 * to the instance typed as a ViewModel.
 */
package com.sysatra.feature.timeline;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TimelineSearchViewModel_HiltModules {
  /**
   * The private constructor keeps this outer class from being instantiated; it only groups the two
   * nested modules.
   */
  private TimelineSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TimelineSearchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is a marker; what the key set records is the presence of the class key.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TimelineSearchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TimelineSearchViewModel vm);
  }
}
