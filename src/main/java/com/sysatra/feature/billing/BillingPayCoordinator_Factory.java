/*
 * Builds BillingPayCoordinator objects for Dagger from four providers: the backend repository, the
 * pending payment store, the WeChat Pay gateway and the pay launch tracker. create stores the
 * providers once. Each get resolves all four and passes them to newInstance, which calls the
 * coordinator constructor in that same order.
 */
package com.sysatra.feature.billing;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BillingPayCoordinator_Factory implements Factory<BillingPayCoordinator> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<PendingPaymentStore> pendingStoreProvider;

  private final Provider<WeChatPayGateway> weChatPayProvider;

  private final Provider<BillingPayLaunchTracker> payLaunchTrackerProvider;

  private BillingPayCoordinator_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<PendingPaymentStore> pendingStoreProvider,
      Provider<WeChatPayGateway> weChatPayProvider,
      Provider<BillingPayLaunchTracker> payLaunchTrackerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.pendingStoreProvider = pendingStoreProvider;
    this.weChatPayProvider = weChatPayProvider;
    this.payLaunchTrackerProvider = payLaunchTrackerProvider;
  }

  @Override
  public BillingPayCoordinator get() {
    // The providers are queried on every call, so each get builds a new coordinator. The store or
    // tracker is shared with other consumers only if those providers return the same objects each
    // time.
    return newInstance(repositoryProvider.get(), pendingStoreProvider.get(), weChatPayProvider.get(), payLaunchTrackerProvider.get());
  }

  public static BillingPayCoordinator_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PendingPaymentStore> pendingStoreProvider,
      Provider<WeChatPayGateway> weChatPayProvider,
      Provider<BillingPayLaunchTracker> payLaunchTrackerProvider) {
    return new BillingPayCoordinator_Factory(repositoryProvider, pendingStoreProvider, weChatPayProvider, payLaunchTrackerProvider);
  }

  public static BillingPayCoordinator newInstance(SysaTraRepository repository,
      PendingPaymentStore pendingStore, WeChatPayGateway weChatPay,
      BillingPayLaunchTracker payLaunchTracker) {
    return new BillingPayCoordinator(repository, pendingStore, weChatPay, payLaunchTracker);
  }
}
