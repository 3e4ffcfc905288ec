/*
 * Supplies CharacterSketchHistoryViewModel objects to Dagger from a single CharacterSketchStore
 * provider, calling the constructor through newInstance on each get.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import com.sysatra.feature.socialpublish.memoir.data.CharacterSketchStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CharacterSketchHistoryViewModel_Factory implements Factory<CharacterSketchHistoryViewModel> {
  private final Provider<CharacterSketchStore> storeProvider;

  private CharacterSketchHistoryViewModel_Factory(Provider<CharacterSketchStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public CharacterSketchHistoryViewModel get() {
    // Returns a new view model on each call. Any reuse of view models is up to whatever calls get,
    // since this factory holds nothing.
    return newInstance(storeProvider.get());
  }

  public static CharacterSketchHistoryViewModel_Factory create(
      Provider<CharacterSketchStore> storeProvider) {
    return new CharacterSketchHistoryViewModel_Factory(storeProvider);
  }

  public static CharacterSketchHistoryViewModel newInstance(CharacterSketchStore store) {
    return new CharacterSketchHistoryViewModel(store);
  }
}
