/*
 * Builds HiddenPhotosGateViewModel instances for Dagger from a single ProfilePreferencesStore
 * provider. get reads the provider on each call and hands the store to newInstance, which wraps
 * the constructor.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.ProfilePreferencesStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HiddenPhotosGateViewModel_Factory implements Factory<HiddenPhotosGateViewModel> {
  private final Provider<ProfilePreferencesStore> preferencesProvider;

  private HiddenPhotosGateViewModel_Factory(
      Provider<ProfilePreferencesStore> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public HiddenPhotosGateViewModel get() {
    // A new view model is constructed per call, and the provider decides whether the store is
    // shared.
    return newInstance(preferencesProvider.get());
  }

  public static HiddenPhotosGateViewModel_Factory create(
      Provider<ProfilePreferencesStore> preferencesProvider) {
    return new HiddenPhotosGateViewModel_Factory(preferencesProvider);
  }

  public static HiddenPhotosGateViewModel newInstance(ProfilePreferencesStore preferences) {
    return new HiddenPhotosGateViewModel(preferences);
  }
}
