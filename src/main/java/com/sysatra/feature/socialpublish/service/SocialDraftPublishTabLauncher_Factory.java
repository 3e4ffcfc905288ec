/*
 * Supplies SocialDraftPublishTabLauncher objects by pairing a SocialDraftJoinCoordinator with a
 * PublishTabCoordinator. Both come from providers that are stored by create and called only inside
 * get. The join coordinator type is itself built by SocialDraftJoinCoordinator_Factory from a
 * database and two stores.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialDraftPublishTabLauncher_Factory implements Factory<SocialDraftPublishTabLauncher> {
  private final Provider<SocialDraftJoinCoordinator> joinCoordinatorProvider;

  private final Provider<PublishTabCoordinator> publishTabCoordinatorProvider;

  private SocialDraftPublishTabLauncher_Factory(
      Provider<SocialDraftJoinCoordinator> joinCoordinatorProvider,
      Provider<PublishTabCoordinator> publishTabCoordinatorProvider) {
    this.joinCoordinatorProvider = joinCoordinatorProvider;
    this.publishTabCoordinatorProvider = publishTabCoordinatorProvider;
  }

  @Override
  public SocialDraftPublishTabLauncher get() {
    // The join coordinator is resolved before the publish tab coordinator. Each call returns a new
    // launcher.
    return newInstance(joinCoordinatorProvider.get(), publishTabCoordinatorProvider.get());
  }

  public static SocialDraftPublishTabLauncher_Factory create(
      Provider<SocialDraftJoinCoordinator> joinCoordinatorProvider,
      Provider<PublishTabCoordinator> publishTabCoordinatorProvider) {
    return new SocialDraftPublishTabLauncher_Factory(joinCoordinatorProvider, publishTabCoordinatorProvider);
  }

  public static SocialDraftPublishTabLauncher newInstance(
      SocialDraftJoinCoordinator joinCoordinator,
      PublishTabCoordinator publishTabCoordinator) {
    return new SocialDraftPublishTabLauncher(joinCoordinator, publishTabCoordinator);
  }
}
