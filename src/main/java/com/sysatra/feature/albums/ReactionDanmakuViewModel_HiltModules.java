/*
 * Registers ReactionDanmakuViewModel with Hilt's view model map through two Dagger modules that
 * share one class key: BindsModule maps that key to the view model binding, and KeyModule adds the
 * same key to the key set, paired with the constant true.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReactionDanmakuViewModel_HiltModules {
  /**
   * Only a holder for the nested modules; the private constructor keeps it from being
   * instantiated.
   */
  private ReactionDanmakuViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReactionDanmakuViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ReactionDanmakuViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReactionDanmakuViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
