/*
 * Makes MembershipViewModel available through Hilt's view model lookup. KeyModule adds the class
 * key, with the value true, to the key set. BindsModule binds the concrete view model into the map
 * as a ViewModel under the same lazy class key.
 */
package com.sysatra.feature.billing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MembershipViewModel_HiltModules {
  private MembershipViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MembershipViewModel.class)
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
    @LazyClassKey(MembershipViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MembershipViewModel vm);
  }
}
