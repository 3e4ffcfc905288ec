/*
 * Fills the widget configure activity's store and eventBus fields from two Dagger providers.
 * create only wraps the providers. Each injectMembers call then asks each provider for a value and
 * assigns store before eventBus. The static inject methods write one field directly, so a caller
 * can set a single dependency without going through a provider.
 */
package com.sysatra.feature.widget;

import com.sysatra.core.datastore.AlbumLifecycleEventBus;
import com.sysatra.core.widgetfeed.WidgetFeedStore;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class SysaTraFeedWidgetConfigureActivity_MembersInjector implements MembersInjector<SysaTraFeedWidgetConfigureActivity> {
  private final Provider<WidgetFeedStore> storeProvider;

  private final Provider<AlbumLifecycleEventBus> eventBusProvider;

  private SysaTraFeedWidgetConfigureActivity_MembersInjector(Provider<WidgetFeedStore> storeProvider,
      Provider<AlbumLifecycleEventBus> eventBusProvider) {
    this.storeProvider = storeProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(SysaTraFeedWidgetConfigureActivity instance) {
    // A provider may return a new object on each get, so repeated injection can replace the
    // earlier values.
    injectStore(instance, storeProvider.get());
    injectEventBus(instance, eventBusProvider.get());
  }

  public static MembersInjector<SysaTraFeedWidgetConfigureActivity> create(
      Provider<WidgetFeedStore> storeProvider, Provider<AlbumLifecycleEventBus> eventBusProvider) {
    return new SysaTraFeedWidgetConfigureActivity_MembersInjector(storeProvider, eventBusProvider);
  }

  /**
   * Assigns the field directly, so the activity's store field must stay visible to this package.
   */
  public static void injectStore(SysaTraFeedWidgetConfigureActivity instance,
      WidgetFeedStore store) {
    instance.store = store;
  }

  public static void injectEventBus(SysaTraFeedWidgetConfigureActivity instance,
      AlbumLifecycleEventBus eventBus) {
    instance.eventBus = eventBus;
  }
}
