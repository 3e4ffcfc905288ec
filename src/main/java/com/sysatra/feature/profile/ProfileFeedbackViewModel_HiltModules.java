/*
 * Registers ProfileFeedbackViewModel with Hilt's view-model maps, using two modules keyed by that
 * class.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileFeedbackViewModel_HiltModules {
  private ProfileFeedbackViewModel_HiltModules() {
  }

  /**
   * Binds the concrete view model as the ViewModel map value for its class key.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileFeedbackViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ProfileFeedbackViewModel vm);
  }

  /**
   * Adds a constant true entry under the same key to the key set, so that Hilt treats the class as
   * an injectable view model.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileFeedbackViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
