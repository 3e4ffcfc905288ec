/*
 * Registers RebindPhoneViewModel with Hilt's view-model lookup. BindsModule maps the class key to
 * the injectable ViewModel instance, and KeyModule adds the same key to Hilt's key set. Both
 * modules have private constructors and are used only through their annotated methods.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RebindPhoneViewModel_HiltModules {
  private RebindPhoneViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RebindPhoneViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RebindPhoneViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RebindPhoneViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Constant true; for the key set only the key matters.
      return true;
    }
  }
}
