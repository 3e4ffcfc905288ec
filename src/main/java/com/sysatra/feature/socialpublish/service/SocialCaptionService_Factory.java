/*
 * Builds SocialCaptionService objects for dependency injection. create stores three providers, and
 * each get call takes one value from every provider and passes them to newInstance, which calls
 * the service constructor. The providers are not called until get runs, so building the factory
 * never resolves a dependency.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialCaptionService_Factory implements Factory<SocialCaptionService> {
  private final Provider<SocialCaptionClient> clientProvider;

  private final Provider<SocialCaptionJobOrchestrator> jobOrchestratorProvider;

  private final Provider<SocialCaptionV2Orchestrator> v2OrchestratorProvider;

  private SocialCaptionService_Factory(Provider<SocialCaptionClient> clientProvider,
      Provider<SocialCaptionJobOrchestrator> jobOrchestratorProvider,
      Provider<SocialCaptionV2Orchestrator> v2OrchestratorProvider) {
    this.clientProvider = clientProvider;
    this.jobOrchestratorProvider = jobOrchestratorProvider;
    this.v2OrchestratorProvider = v2OrchestratorProvider;
  }

  @Override
  public SocialCaptionService get() {
    // Java evaluates arguments left to right, so the client is resolved first, then the job
    // orchestrator, then the V2 orchestrator. Each get call returns a new service object.
    return newInstance(clientProvider.get(), jobOrchestratorProvider.get(), v2OrchestratorProvider.get());
  }

  public static SocialCaptionService_Factory create(Provider<SocialCaptionClient> clientProvider,
      Provider<SocialCaptionJobOrchestrator> jobOrchestratorProvider,
      Provider<SocialCaptionV2Orchestrator> v2OrchestratorProvider) {
    return new SocialCaptionService_Factory(clientProvider, jobOrchestratorProvider, v2OrchestratorProvider);
  }

  public static SocialCaptionService newInstance(SocialCaptionClient client,
      SocialCaptionJobOrchestrator jobOrchestrator,
      SocialCaptionV2Orchestrator v2Orchestrator) {
    return new SocialCaptionService(client, jobOrchestrator, v2Orchestrator);
  }
}
