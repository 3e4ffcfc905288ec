/*
 * Registers FamilyInvitePosterPreviewViewModel with Hilt's view-model lookup. BindsModule binds
 * the class key to the injectable ViewModel, and KeyModule adds that key to Hilt's key set with
 * the value true. A view model is found only through a key that appears in both.
 */
package com.sysatra.feature.profile.invite;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FamilyInvitePosterPreviewViewModel_HiltModules {
  private FamilyInvitePosterPreviewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FamilyInvitePosterPreviewViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FamilyInvitePosterPreviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FamilyInvitePosterPreviewViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Always true; only the presence of the key is used.
      return true;
    }
  }
}
