/*
 * Registers AccountDeletionViewModel in Hilt's view model map in two parts. BindsModule maps the
 * class key to the injected instance, typed as ViewModel. KeyModule adds the same class key to the
 * key set with a constant value.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountDeletionViewModel_HiltModules {
  private AccountDeletionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AccountDeletionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AccountDeletionViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AccountDeletionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is fixed at true, so the key alone marks the class as present in the set.
      return true;
    }
  }
}
