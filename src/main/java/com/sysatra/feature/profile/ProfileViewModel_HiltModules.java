/*
 * Registers ProfileViewModel with Hilt's view-model lookup. BindsModule maps the class key to the
 * injectable ViewModel, and KeyModule puts the same key into Hilt's key set with the value true.
 * The two entries must use the same key so that lookup and the key set agree.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true; for the key set only the map key is used.
      return true;
    }
  }
}
