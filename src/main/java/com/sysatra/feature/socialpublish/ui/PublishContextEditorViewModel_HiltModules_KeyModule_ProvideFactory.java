/*
 * Returns the constant true for the editor view model's key-set entry through KeyModule.provide,
 * and hands out a single shared factory.
 */
package com.sysatra.feature.socialpublish.ui;

import dagger.internal.Factory;

public final class PublishContextEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive result is autoboxed to the cached Boolean.TRUE.
    return provide();
  }

  public static PublishContextEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PublishContextEditorViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized on the first create() call, which builds INSTANCE exactly once.
   */
  private static final class InstanceHolder {
    static final PublishContextEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PublishContextEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
