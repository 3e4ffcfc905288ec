/*
 * Registers RestorePacksViewModel with Hilt: one module binds the instance into the ViewModel map,
 * and the other adds its class key to the key set.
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
public final class RestorePacksViewModel_HiltModules {
  private RestorePacksViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected RestorePacksViewModel as a ViewModel under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RestorePacksViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RestorePacksViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The constant true is a marker; Hilt looks only at whether the key is present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RestorePacksViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
