/*
 * Fills the pushTokenRegistrar and remotePushRouter fields of an existing GetuiIntentService from
 * two Dagger providers. injectMembers takes one object from each provider and passes it to a
 * static setter. The setters write the fields directly, so those fields must stay non-private and
 * reachable from this package.
 */
package com.sysatra.app.push;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GetuiIntentService_MembersInjector implements MembersInjector<GetuiIntentService> {
  private final Provider<PushTokenRegistrar> pushTokenRegistrarProvider;

  private final Provider<RemotePushRouter> remotePushRouterProvider;

  private GetuiIntentService_MembersInjector(
      Provider<PushTokenRegistrar> pushTokenRegistrarProvider,
      Provider<RemotePushRouter> remotePushRouterProvider) {
    this.pushTokenRegistrarProvider = pushTokenRegistrarProvider;
    this.remotePushRouterProvider = remotePushRouterProvider;
  }

  @Override
  public void injectMembers(GetuiIntentService instance) {
    // The registrar is fetched and set before the router, and both providers are queried again on
    // every injectMembers call.
    injectPushTokenRegistrar(instance, pushTokenRegistrarProvider.get());
    injectRemotePushRouter(instance, remotePushRouterProvider.get());
  }

  public static MembersInjector<GetuiIntentService> create(
      Provider<PushTokenRegistrar> pushTokenRegistrarProvider,
      Provider<RemotePushRouter> remotePushRouterProvider) {
    return new GetuiIntentService_MembersInjector(pushTokenRegistrarProvider, remotePushRouterProvider);
  }

  public static void injectPushTokenRegistrar(GetuiIntentService instance,
      PushTokenRegistrar pushTokenRegistrar) {
    // The field is assigned with no null check, so a null argument leaves it null.
    instance.pushTokenRegistrar = pushTokenRegistrar;
  }

  public static void injectRemotePushRouter(GetuiIntentService instance,
      RemotePushRouter remotePushRouter) {
    instance.remotePushRouter = remotePushRouter;
  }
}
