/*
 * Carries NotificationsCenterViewModel's qualified class name as a lazy key, with a null static
 * field of that type.
 */
package com.sysatra.feature.profile;

public final class NotificationsCenterViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NotificationsCenterViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.sysatra.feature.profile.NotificationsCenterViewModel";
}
