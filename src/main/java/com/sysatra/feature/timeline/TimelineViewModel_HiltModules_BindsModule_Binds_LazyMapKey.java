/*
 * Holds the string key and a type reference for the BindsModule lazy class key.
 */
package com.sysatra.feature.timeline;

public final class TimelineViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TimelineViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.timeline.TimelineViewModel";
}
