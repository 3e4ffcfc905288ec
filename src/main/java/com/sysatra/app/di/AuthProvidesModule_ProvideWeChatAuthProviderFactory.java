/*
 * Adapts the AuthProvidesModule method that chooses the app's WeChatAuthProvider to Dagger's
 * Factory interface. Each get() resolves both the real and the placeholder provider, passes them
 * to the module's method and rejects a null result. Callers receive whichever implementation the
 * module returns.
 */
package com.sysatra.app.di;

import com.sysatra.app.auth.RealWeChatAuthProvider;
import com.sysatra.feature.auth.wechat.PlaceholderWeChatAuthProvider;
import com.sysatra.feature.auth.wechat.WeChatAuthProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AuthProvidesModule_ProvideWeChatAuthProviderFactory implements Factory<WeChatAuthProvider> {
  private final Provider<RealWeChatAuthProvider> realProvider;

  private final Provider<PlaceholderWeChatAuthProvider> placeholderProvider;

  private AuthProvidesModule_ProvideWeChatAuthProviderFactory(
      Provider<RealWeChatAuthProvider> realProvider,
      Provider<PlaceholderWeChatAuthProvider> placeholderProvider) {
    this.realProvider = realProvider;
    this.placeholderProvider = placeholderProvider;
  }

  @Override
  public WeChatAuthProvider get() {
    // Both dependencies are resolved before the module method runs, so both objects are built on
    // every call, whichever one it returns.
    return provideWeChatAuthProvider(realProvider.get(), placeholderProvider.get());
  }

  public static AuthProvidesModule_ProvideWeChatAuthProviderFactory create(
      Provider<RealWeChatAuthProvider> realProvider,
      Provider<PlaceholderWeChatAuthProvider> placeholderProvider) {
    return new AuthProvidesModule_ProvideWeChatAuthProviderFactory(realProvider, placeholderProvider);
  }

  public static WeChatAuthProvider provideWeChatAuthProvider(RealWeChatAuthProvider real,
      PlaceholderWeChatAuthProvider placeholder) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so a
    // bad binding fails at injection time rather than later at use.
    return Preconditions.checkNotNullFromProvides(AuthProvidesModule.INSTANCE.provideWeChatAuthProvider(real, placeholder));
  }
}
