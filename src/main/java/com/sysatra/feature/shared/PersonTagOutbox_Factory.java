/*
 * Builds PersonTagOutbox objects from a Context, a PersonTagPublisher and a NetworkMonitor. The
 * publisher is handled differently from the other two dependencies. The Context and the monitor
 * are fetched eagerly on every get() call, but the publisher provider is wrapped in a Lazy, so the
 * outbox can be built without the publisher existing yet.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.network.NetworkMonitor;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonTagOutbox_Factory implements Factory<PersonTagOutbox> {
  private final Provider<Context> contextProvider;

  /**
   * This provider is never called in get() directly. It is only wrapped, so its value is obtained
   * when the outbox first asks for the publisher.
   */
  private final Provider<PersonTagPublisher> publisherProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private PersonTagOutbox_Factory(Provider<Context> contextProvider,
      Provider<PersonTagPublisher> publisherProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.contextProvider = contextProvider;
    this.publisherProvider = publisherProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public PersonTagOutbox get() {
    // DoubleCheck.lazy calls the publisher provider on the first Lazy.get() and returns the cached
    // result on later calls. Each outbox gets its own Lazy wrapper.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(publisherProvider), networkMonitorProvider.get());
  }

  public static PersonTagOutbox_Factory create(Provider<Context> contextProvider,
      Provider<PersonTagPublisher> publisherProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new PersonTagOutbox_Factory(contextProvider, publisherProvider, networkMonitorProvider);
  }

  /**
   * Takes the publisher as a Lazy, so a caller building an outbox directly must supply a Lazy
   * wrapper rather than a publisher.
   */
  public static PersonTagOutbox newInstance(Context context, Lazy<PersonTagPublisher> publisher,
      NetworkMonitor networkMonitor) {
    return new PersonTagOutbox(context, publisher, networkMonitor);
  }
}
