package com.sysatra.feature.timeline;

/**
 * Holds the class name used as the lazy map key of the view model binding.
 */
public final class TimelineSearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Never assigned; it only keeps a typed reference to the view model class.
   */
  static TimelineSearchViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified name. Moving or renaming the class requires
   * updating this string.
   */
  public static String lazyClassKeyName =
      "com.sysatra.feature.timeline.TimelineSearchViewModel";
}
