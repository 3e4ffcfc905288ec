/*
 * Builds OriginalSaveConsentCoordinator objects from a profile preferences provider and an auth
 * token provider. The get() method reads both providers and passes the values to newInstance,
 * which calls the coordinator constructor. The constructor is private, so create is how wiring
 * code obtains the factory.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.ProfilePreferencesStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalSaveConsentCoordinator_Factory implements Factory<OriginalSaveConsentCoordinator> {
  private final Provider<ProfilePreferencesStore> preferencesProvider;

  private final Provider<AuthTokenStore> authProvider;

  private OriginalSaveConsentCoordinator_Factory(
      Provider<ProfilePreferencesStore> preferencesProvider,
      Provider<AuthTokenStore> authProvider) {
    this.preferencesProvider = preferencesProvider;
    this.authProvider = authProvider;
  }

  @Override
  public OriginalSaveConsentCoordinator get() {
    // Preferences are read before auth, matching the constructor's parameter order. Each call
    // builds a new coordinator.
    return newInstance(preferencesProvider.get(), authProvider.get());
  }

  public static OriginalSaveConsentCoordinator_Factory create(
      Provider<ProfilePreferencesStore> preferencesProvider,
      Provider<AuthTokenStore> authProvider) {
    return new OriginalSaveConsentCoordinator_Factory(preferencesProvider, authProvider);
  }

  /**
   * Builds a coordinator directly from ready values, for example in tests, without any provider.
   */
  public static OriginalSaveConsentCoordinator newInstance(ProfilePreferencesStore preferences,
      AuthTokenStore auth) {
    return new OriginalSaveConsentCoordinator(preferences, auth);
  }
}
