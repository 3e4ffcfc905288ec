/*
 * Builds WeChatLoginCoordinator objects for Dagger. The graph calls create once with three
 * providers: the backend repository, the WeChat auth provider and the device id provider. Each
 * later get resolves all three and hands them to newInstance. The factory caches nothing, so every
 * get call constructs a new coordinator.
 */
package com.sysatra.feature.auth;

import com.sysatra.core.common.DeviceIdProvider;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.auth.wechat.WeChatAuthProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WeChatLoginCoordinator_Factory implements Factory<WeChatLoginCoordinator> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WeChatAuthProvider> weChatAuthProvider;

  private final Provider<DeviceIdProvider> deviceIdProvider;

  private WeChatLoginCoordinator_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WeChatAuthProvider> weChatAuthProvider,
      Provider<DeviceIdProvider> deviceIdProvider) {
    this.repositoryProvider = repositoryProvider;
    this.weChatAuthProvider = weChatAuthProvider;
    this.deviceIdProvider = deviceIdProvider;
  }

  @Override
  public WeChatLoginCoordinator get() {
    // All three providers are queried at this moment rather than at create time, so their
    // dependencies are first built when a coordinator is first requested.
    return newInstance(repositoryProvider.get(), weChatAuthProvider.get(), deviceIdProvider.get());
  }

  public static WeChatLoginCoordinator_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WeChatAuthProvider> weChatAuthProvider,
      Provider<DeviceIdProvider> deviceIdProvider) {
    return new WeChatLoginCoordinator_Factory(repositoryProvider, weChatAuthProvider, deviceIdProvider);
  }

  /**
   * Builds the same coordinator without going through providers, taking the arguments in
   * constructor order.
   */
  public static WeChatLoginCoordinator newInstance(SysaTraRepository repository,
      WeChatAuthProvider weChatAuthProvider, DeviceIdProvider deviceIdProvider) {
    return new WeChatLoginCoordinator(repository, weChatAuthProvider, deviceIdProvider);
  }
}
