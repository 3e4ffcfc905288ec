/*
 * Registers PublishContextEditorViewModel with Hilt's view model maps under one class key.
 * BindsModule adds the instance binding as a ViewModel, and KeyModule adds a true marker to the
 * key set.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PublishContextEditorViewModel_HiltModules {
  private PublishContextEditorViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PublishContextEditorViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PublishContextEditorViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PublishContextEditorViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value carries no information; the entry only marks that the key exists.
      return true;
    }
  }
}
