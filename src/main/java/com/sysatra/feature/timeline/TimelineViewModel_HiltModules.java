/*
 * Registers TimelineViewModel with Hilt's view model maps through two Dagger modules. KeyModule
 * adds the class to the key set, and BindsModule maps the same class key to the instance bound as
 * ViewModel.
 */
package com.sysatra.feature.timeline;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TimelineViewModel_HiltModules {
  private TimelineViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The boolean value has no meaning of its own. Hilt only checks which class keys are present
     * in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TimelineViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TimelineViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TimelineViewModel viewModel);
  }
}
