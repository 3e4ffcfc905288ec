/*
 * Holds the fully qualified class name Hilt uses as the map key for MemoryTimelineViewModel's
 * binding.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

public final class MemoryTimelineViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.sysatra.feature.socialpublish.memoir.ui.MemoryTimelineViewModel";

  static MemoryTimelineViewModel keepFieldType;
}
