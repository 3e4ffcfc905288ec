/*
 * Registers RechargeViewModel with Hilt's view model lookup through two Dagger modules. Both use
 * the same class key, so the same entry appears in the binding map and in the key set.
 */
package com.sysatra.feature.billing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RechargeViewModel_HiltModules {
  private RechargeViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the injected RechargeViewModel into the ViewModel map under its class key, with no
     * wrapper object.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RechargeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RechargeViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the presence of this key in the key set matters; the value is the constant true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RechargeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
