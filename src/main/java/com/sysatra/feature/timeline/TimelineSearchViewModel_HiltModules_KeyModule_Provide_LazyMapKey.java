package com.sysatra.feature.timeline;

/**
 * Holds the class name used as the lazy map key of the view model key binding.
 */
public final class TimelineSearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Never assigned; it only keeps a typed reference to the view model class.
   */
  static TimelineSearchViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified name and the matching string in the binds key
   * class.
   */
  public static String lazyClassKeyName =
      "com.sysatra.feature.timeline.TimelineSearchViewModel";
}
