/*
 * Builds a PersonNamingPipeline from nine dependencies: cluster naming, the database, the network
 * repository, the token store, the "me" person store, the share store, the tag publisher, the
 * unseen store and the mutation epoch. create captures one provider per dependency. Each get
 * resolves all nine in order and passes them to newInstance, which constructs a new pipeline. The
 * PeopleViewModel, PersonCentroidCache and PersonDetailViewModel factories each take this pipeline
 * through a provider, so whether they share one instance depends on the binding's scope, not on
 * this factory.
 */
package com.sysatra.feature.people;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.database.PersonClusterNaming;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.MePersonStore;
import com.sysatra.core.datastore.PersonClusterShareStore;
import com.sysatra.core.datastore.PersonUnseenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.shared.PersonTagPublisher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonNamingPipeline_Factory implements Factory<PersonNamingPipeline> {
  /**
   * Every provider below is resolved afresh on each get; the factory stores none of the resulting
   * objects.
   */
  private final Provider<PersonClusterNaming> namingProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<MePersonStore> mePersonStoreProvider;

  private final Provider<PersonClusterShareStore> shareStoreProvider;

  private final Provider<PersonTagPublisher> personTagPublisherProvider;

  private final Provider<PersonUnseenStore> unseenStoreProvider;

  /**
   * PersonClusterMutationEpoch_Factory returns a new epoch per call, so separate pipelines hold
   * the same epoch only if that binding is scoped.
   */
  private final Provider<PersonClusterMutationEpoch> mutationEpochProvider;

  /**
   * Private; instances are obtained through create.
   */
  private PersonNamingPipeline_Factory(Provider<PersonClusterNaming> namingProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<MePersonStore> mePersonStoreProvider,
      Provider<PersonClusterShareStore> shareStoreProvider,
      Provider<PersonTagPublisher> personTagPublisherProvider,
      Provider<PersonUnseenStore> unseenStoreProvider,
      Provider<PersonClusterMutationEpoch> mutationEpochProvider) {
    this.namingProvider = namingProvider;
    this.databaseProvider = databaseProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.mePersonStoreProvider = mePersonStoreProvider;
    this.shareStoreProvider = shareStoreProvider;
    this.personTagPublisherProvider = personTagPublisherProvider;
    this.unseenStoreProvider = unseenStoreProvider;
    this.mutationEpochProvider = mutationEpochProvider;
  }

  /**
   * All nine providers are resolved before construction, so a failure in any of them (for example,
   * while opening the database) propagates and no pipeline is returned.
   */
  @Override
  public PersonNamingPipeline get() {
    return newInstance(namingProvider.get(), databaseProvider.get(), repositoryProvider.get(), tokenStoreProvider.get(), mePersonStoreProvider.get(), shareStoreProvider.get(), personTagPublisherProvider.get(), unseenStoreProvider.get(), mutationEpochProvider.get());
  }

  /**
   * Accepting providers defers every dependency lookup until get is called.
   */
  public static PersonNamingPipeline_Factory create(Provider<PersonClusterNaming> namingProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<MePersonStore> mePersonStoreProvider,
      Provider<PersonClusterShareStore> shareStoreProvider,
      Provider<PersonTagPublisher> personTagPublisherProvider,
      Provider<PersonUnseenStore> unseenStoreProvider,
      Provider<PersonClusterMutationEpoch> mutationEpochProvider) {
    return new PersonNamingPipeline_Factory(namingProvider, databaseProvider, repositoryProvider, tokenStoreProvider, mePersonStoreProvider, shareStoreProvider, personTagPublisherProvider, unseenStoreProvider, mutationEpochProvider);
  }

  /**
   * Parameter order must match the PersonNamingPipeline constructor exactly. Adding a dependency
   * means editing this signature, the argument list in get, create and the private constructor,
   * plus a new provider field. Callers that already hold all nine objects can call this method
   * directly and skip the providers.
   */
  public static PersonNamingPipeline newInstance(PersonClusterNaming naming,
      SysaTraDatabase database, SysaTraRepository repository, AuthTokenStore tokenStore,
      MePersonStore mePersonStore, PersonClusterShareStore shareStore,
      PersonTagPublisher personTagPublisher, PersonUnseenStore unseenStore,
      PersonClusterMutationEpoch mutationEpoch) {
    return new PersonNamingPipeline(naming, database, repository, tokenStore, mePersonStore, shareStore, personTagPublisher, unseenStore, mutationEpoch);
  }
}
