/*
 * Builds FamilyInviteShareService from two providers: a timeline repository and the profile
 * preferences store. create() stores both without resolving them. Each get() resolves both,
 * timeline repository first, and passes them to newInstance(), which calls the service constructor
 * in that same order. The factory is itself injected into
 * FamilyInvitePosterPreviewViewModel_Factory as that factory's share-service provider.
 */
package com.sysatra.feature.profile.invite;

import com.sysatra.core.datastore.ProfilePreferencesStore;
import com.sysatra.feature.timeline.TimelineRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilyInviteShareService_Factory implements Factory<FamilyInviteShareService> {
  private final Provider<TimelineRepository> timelineRepositoryProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesProvider;

  /**
   * Private, so create() is the only way to get a factory. Providers are stored unchecked, so a
   * null one fails only when get() runs.
   */
  private FamilyInviteShareService_Factory(Provider<TimelineRepository> timelineRepositoryProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider) {
    this.timelineRepositoryProvider = timelineRepositoryProvider;
    this.profilePreferencesProvider = profilePreferencesProvider;
  }

  @Override
  public FamilyInviteShareService get() {
    // Returns a new service on every call. The timeline repository is resolved before the
    // preferences store because Java evaluates arguments left to right.
    return newInstance(timelineRepositoryProvider.get(), profilePreferencesProvider.get());
  }

  public static FamilyInviteShareService_Factory create(
      Provider<TimelineRepository> timelineRepositoryProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider) {
    return new FamilyInviteShareService_Factory(timelineRepositoryProvider, profilePreferencesProvider);
  }

  /**
   * Bypasses the providers for callers that already hold both dependencies. The argument order
   * must match the FamilyInviteShareService constructor.
   */
  public static FamilyInviteShareService newInstance(TimelineRepository timelineRepository,
      ProfilePreferencesStore profilePreferencesStore) {
    return new FamilyInviteShareService(timelineRepository, profilePreferencesStore);
  }
}
