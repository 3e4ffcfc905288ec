/*
 * Registers SocialDraftViewModel with Hilt's view-model map. KeyModule contributes a true entry to
 * the key set, and BindsModule binds the concrete view model as a ViewModel under the same class
 * key.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SocialDraftViewModel_HiltModules {
  private SocialDraftViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SocialDraftViewModel.class)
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
    @LazyClassKey(SocialDraftViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SocialDraftViewModel vm);
  }
}
