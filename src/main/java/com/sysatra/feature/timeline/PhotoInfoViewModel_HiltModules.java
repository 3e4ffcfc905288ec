package com.sysatra.feature.timeline;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PhotoInfoViewModel_HiltModules {
  private PhotoInfoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts PhotoInfoViewModel into the ViewModel map under its class key, so it can be looked up
     * by class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PhotoInfoViewModel.class)
    public abstract ViewModel binds(PhotoInfoViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks the key as present. What matters is that the entry exists.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PhotoInfoViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
