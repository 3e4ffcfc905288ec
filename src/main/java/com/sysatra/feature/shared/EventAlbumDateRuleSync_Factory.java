/*
 * Builds EventAlbumDateRuleSync from the SysaTraApi client, the auth token store and the
 * auto-collect settings store. get() resolves the three providers in that order and passes them to
 * newInstance(), which calls the constructor. Every call produces a new instance.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EventAlbumDateRuleSync_Factory implements Factory<EventAlbumDateRuleSync> {
  private final Provider<SysaTraApi> apiProvider;

  private final Provider<AuthTokenStore> tokensProvider;

  /**
   * The same store type the coordinator and member-defaults factories receive. Whether all three
   * share one store depends on what supplies these providers.
   */
  private final Provider<EventAlbumAutoCollectSettingsStore> storeProvider;

  private EventAlbumDateRuleSync_Factory(Provider<SysaTraApi> apiProvider,
      Provider<AuthTokenStore> tokensProvider,
      Provider<EventAlbumAutoCollectSettingsStore> storeProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public EventAlbumDateRuleSync get() {
    return newInstance(apiProvider.get(), tokensProvider.get(), storeProvider.get());
  }

  public static EventAlbumDateRuleSync_Factory create(Provider<SysaTraApi> apiProvider,
      Provider<AuthTokenStore> tokensProvider,
      Provider<EventAlbumAutoCollectSettingsStore> storeProvider) {
    return new EventAlbumDateRuleSync_Factory(apiProvider, tokensProvider, storeProvider);
  }

  /**
   * The parameter order matches the constructor: api, tokens, then store.
   */
  public static EventAlbumDateRuleSync newInstance(SysaTraApi api, AuthTokenStore tokens,
      EventAlbumAutoCollectSettingsStore store) {
    return new EventAlbumDateRuleSync(api, tokens, store);
  }
}
