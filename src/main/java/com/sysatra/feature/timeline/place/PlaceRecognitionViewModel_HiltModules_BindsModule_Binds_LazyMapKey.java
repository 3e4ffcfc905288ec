/*
 * Keeps the BindsModule class key's name string paired with a typed reference to
 * PlaceRecognitionViewModel.
 */
package com.sysatra.feature.timeline.place;

public final class PlaceRecognitionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PlaceRecognitionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.sysatra.feature.timeline.place.PlaceRecognitionViewModel";
}
