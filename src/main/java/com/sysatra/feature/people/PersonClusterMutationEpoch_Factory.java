/*
 * Builds PersonClusterMutationEpoch, which needs no dependencies. create always returns one shared
 * factory, while each get or newInstance call constructs a new epoch object.
 */
package com.sysatra.feature.people;

import dagger.internal.Factory;

public final class PersonClusterMutationEpoch_Factory implements Factory<PersonClusterMutationEpoch> {
  @Override
  public PersonClusterMutationEpoch get() {
    // A new epoch on every call, so PersonNamingPipeline instances share one only if the binding
    // is scoped.
    return newInstance();
  }

  public static PersonClusterMutationEpoch_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PersonClusterMutationEpoch newInstance() {
    return new PersonClusterMutationEpoch();
  }

  /**
   * Lazily created on first access to INSTANCE through JVM class initialisation.
   */
  private static final class InstanceHolder {
    static final PersonClusterMutationEpoch_Factory INSTANCE = new PersonClusterMutationEpoch_Factory();
  }
}
