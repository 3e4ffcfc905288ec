/*
 * Builds BillingPayForegroundRecovery objects for Dagger from the same four kinds of dependency as
 * the coordinator factory, but in a different order: gateway, pending store, repository, then
 * launch tracker. Each get resolves all four providers and passes them by position to newInstance,
 * which builds a new recovery object.
 */
package com.sysatra.feature.billing;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BillingPayForegroundRecovery_Factory implements Factory<BillingPayForegroundRecovery> {
  private final Provider<WeChatPayGateway> weChatPayProvider;

  private final Provider<PendingPaymentStore> pendingStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BillingPayLaunchTracker> launchTrackerProvider;

  private BillingPayForegroundRecovery_Factory(Provider<WeChatPayGateway> weChatPayProvider,
      Provider<PendingPaymentStore> pendingStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingPayLaunchTracker> launchTrackerProvider) {
    this.weChatPayProvider = weChatPayProvider;
    this.pendingStoreProvider = pendingStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.launchTrackerProvider = launchTrackerProvider;
  }

  @Override
  public BillingPayForegroundRecovery get() {
    // This argument order must match newInstance and the constructor, with the WeChat Pay gateway
    // first and the repository third. All four types differ, so a swapped argument fails to
    // compile instead of passing silently.
    return newInstance(weChatPayProvider.get(), pendingStoreProvider.get(), repositoryProvider.get(), launchTrackerProvider.get());
  }

  public static BillingPayForegroundRecovery_Factory create(
      Provider<WeChatPayGateway> weChatPayProvider,
      Provider<PendingPaymentStore> pendingStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingPayLaunchTracker> launchTrackerProvider) {
    return new BillingPayForegroundRecovery_Factory(weChatPayProvider, pendingStoreProvider, repositoryProvider, launchTrackerProvider);
  }

  /**
   * Builds the object directly when the four dependencies are already at hand; the graph itself
   * goes through get.
   */
  public static BillingPayForegroundRecovery newInstance(WeChatPayGateway weChatPay,
      PendingPaymentStore pendingStore, SysaTraRepository repository,
      BillingPayLaunchTracker launchTracker) {
    return new BillingPayForegroundRecovery(weChatPay, pendingStore, repository, launchTracker);
  }
}
