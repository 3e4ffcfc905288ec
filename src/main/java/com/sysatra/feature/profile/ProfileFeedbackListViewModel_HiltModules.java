/*
 * Enters ProfileFeedbackListViewModel into Hilt's view model maps. BindsModule maps its class key
 * to the injected instance, and KeyModule adds that key to the key set with the value true.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileFeedbackListViewModel_HiltModules {
  private ProfileFeedbackListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * An alias binding that exposes the injected view model as a ViewModel without building
     * another object.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ProfileFeedbackListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ProfileFeedbackListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileFeedbackListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
