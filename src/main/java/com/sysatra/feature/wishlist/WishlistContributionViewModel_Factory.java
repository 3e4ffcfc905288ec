/*
 * Builds WishlistContributionViewModel instances from five providers: a Context, the repository,
 * the blob upload client, the review memory and the review credit ledger. create only stores the
 * providers, and nothing is resolved until get. get asks every provider for a value on each call
 * and hands the five values to newInstance in constructor order.
 */
package com.sysatra.feature.wishlist;

import android.content.Context;

import com.sysatra.core.network.BlobUploadClient;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistContributionViewModel_Factory implements Factory<WishlistContributionViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BlobUploadClient> uploadsProvider;

  private final Provider<WishlistPoiReviewMemory> memoryProvider;

  private final Provider<WishlistPoiReviewCreditLedger> creditsProvider;

  private WishlistContributionViewModel_Factory(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BlobUploadClient> uploadsProvider, Provider<WishlistPoiReviewMemory> memoryProvider,
      Provider<WishlistPoiReviewCreditLedger> creditsProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.uploadsProvider = uploadsProvider;
    this.memoryProvider = memoryProvider;
    this.creditsProvider = creditsProvider;
  }

  @Override
  public WishlistContributionViewModel get() {
    // The providers are read in field order and passed by position, so this order must match
    // newInstance. One get yields one new view model, and a provider that throws stops
    // construction.
    return newInstance(contextProvider.get(), repositoryProvider.get(), uploadsProvider.get(), memoryProvider.get(), creditsProvider.get());
  }

  public static WishlistContributionViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BlobUploadClient> uploadsProvider, Provider<WishlistPoiReviewMemory> memoryProvider,
      Provider<WishlistPoiReviewCreditLedger> creditsProvider) {
    return new WishlistContributionViewModel_Factory(contextProvider, repositoryProvider, uploadsProvider, memoryProvider, creditsProvider);
  }

  /**
   * Lets callers that already hold all five dependencies build the view model without any
   * providers.
   */
  public static WishlistContributionViewModel newInstance(Context context,
      SysaTraRepository repository, BlobUploadClient uploads, WishlistPoiReviewMemory memory,
      WishlistPoiReviewCreditLedger credits) {
    return new WishlistContributionViewModel(context, repository, uploads, memory, credits);
  }
}
