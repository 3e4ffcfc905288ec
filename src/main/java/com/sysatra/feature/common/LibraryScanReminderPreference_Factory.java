/*
 * Builds LibraryScanReminderPreference objects through Dagger's Factory interface: create keeps a
 * Context Provider, and get resolves a Context on each call and hands it to newInstance, which
 * calls the constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanReminderPreference_Factory implements Factory<LibraryScanReminderPreference> {
  private final Provider<Context> contextProvider;

  private LibraryScanReminderPreference_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LibraryScanReminderPreference get() {
    // This factory holds no instance, so each call returns a new preference object.
    return newInstance(contextProvider.get());
  }

  public static LibraryScanReminderPreference_Factory create(Provider<Context> contextProvider) {
    return new LibraryScanReminderPreference_Factory(contextProvider);
  }

  public static LibraryScanReminderPreference newInstance(Context context) {
    return new LibraryScanReminderPreference(context);
  }
}
