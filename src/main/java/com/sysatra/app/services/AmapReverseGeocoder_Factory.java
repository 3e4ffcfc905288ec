/*
 * Supplies AmapReverseGeocoder objects, which need no dependencies. create always returns one
 * shared factory held in a nested class that is loaded on first use, while get builds a new
 * geocoder on each call.
 */
package com.sysatra.app.services;

import dagger.internal.Factory;

public final class AmapReverseGeocoder_Factory implements Factory<AmapReverseGeocoder> {
  @Override
  public AmapReverseGeocoder get() {
    return newInstance();
  }

  public static AmapReverseGeocoder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AmapReverseGeocoder newInstance() {
    return new AmapReverseGeocoder();
  }

  private static final class InstanceHolder {
    static final AmapReverseGeocoder_Factory INSTANCE = new AmapReverseGeocoder_Factory();
  }
}
