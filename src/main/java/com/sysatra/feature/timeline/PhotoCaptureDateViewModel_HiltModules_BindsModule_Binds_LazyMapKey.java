/*
 * Holds the class name keying the BindsModule map entry, and it must equal the view model's fully
 * qualified name.
 */
package com.sysatra.feature.timeline;

public final class PhotoCaptureDateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PhotoCaptureDateViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.timeline.PhotoCaptureDateViewModel";
}
