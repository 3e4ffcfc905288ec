/*
 * Holds the key-set string for NotificationsCenterViewModel beside a null static field typed as
 * that class.
 */
package com.sysatra.feature.profile;

public final class NotificationsCenterViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NotificationsCenterViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.NotificationsCenterViewModel";
}
