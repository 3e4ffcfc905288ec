/*
 * Builds FamilyInvitePosterPreviewViewModel from a provider of FamilyInviteShareService. create()
 * only stores the provider. Each get() resolves a share service and hands it to newInstance(),
 * which calls the view model constructor, so every call yields a new view model. Whether the share
 * service behind it is shared depends on how that service is bound.
 */
package com.sysatra.feature.profile.invite;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilyInvitePosterPreviewViewModel_Factory implements Factory<FamilyInvitePosterPreviewViewModel> {
  private final Provider<FamilyInviteShareService> shareServiceProvider;

  private FamilyInvitePosterPreviewViewModel_Factory(
      Provider<FamilyInviteShareService> shareServiceProvider) {
    this.shareServiceProvider = shareServiceProvider;
  }

  @Override
  public FamilyInvitePosterPreviewViewModel get() {
    // Resolves the share service at call time, not when the factory is built.
    return newInstance(shareServiceProvider.get());
  }

  public static FamilyInvitePosterPreviewViewModel_Factory create(
      Provider<FamilyInviteShareService> shareServiceProvider) {
    return new FamilyInvitePosterPreviewViewModel_Factory(shareServiceProvider);
  }

  public static FamilyInvitePosterPreviewViewModel newInstance(
      FamilyInviteShareService shareService) {
    return new FamilyInvitePosterPreviewViewModel(shareService);
  }
}
