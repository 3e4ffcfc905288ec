/*
 * Registers BindPhoneCredentialViewModel in Hilt's view model map. BindsModule maps the class key
 * to the injected instance, typed as ViewModel. KeyModule adds the same class key to the key set
 * with a fixed true value.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BindPhoneCredentialViewModel_HiltModules {
  private BindPhoneCredentialViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BindPhoneCredentialViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BindPhoneCredentialViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BindPhoneCredentialViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The returned value never changes, so the key is what registers the class.
      return true;
    }
  }
}
