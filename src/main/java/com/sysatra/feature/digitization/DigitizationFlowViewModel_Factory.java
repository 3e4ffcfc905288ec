/*
 * Builds DigitizationFlowViewModel objects for Dagger. With no constructor arguments, create()
 * hands out one shared factory, and each get() makes a fresh view model.
 */
package com.sysatra.feature.digitization;

import dagger.internal.Factory;

public final class DigitizationFlowViewModel_Factory implements Factory<DigitizationFlowViewModel> {
  @Override
  public DigitizationFlowViewModel get() {
    return newInstance();
  }

  public static DigitizationFlowViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DigitizationFlowViewModel newInstance() {
    return new DigitizationFlowViewModel();
  }

  /**
   * This holder is initialized lazily, on the first create() call.
   */
  private static final class InstanceHolder {
    static final DigitizationFlowViewModel_Factory INSTANCE = new DigitizationFlowViewModel_Factory();
  }
}
